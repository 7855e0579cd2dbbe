package com.fenlefen.runtime.interfaces;

/**
 * Matches presented HTTP paths against path templates such as "/a/{id}".
 */
public interface HttpPathMatcherService {
    HttpPathMatchResult matchHttpPath(String httpPath, String presentedPath);
}
