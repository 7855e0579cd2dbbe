package com.fenlefen.coreapireg.runtime;

import java.util.stream.Collectors;

import org.glassfish.jersey.uri.UriComponent;

/**
 * Helper functions used to canonicalize percent character escaped sequences in URL paths.
 *
 */
public class CanonicalizeURL {

    /**
     * Uses decode/encode procedure of percent character escaped sequence for URL path to do the following:
     * - segment path per forward slashes
     * - normalize escape sequences to a single encoding
     * - percent character remains percent character encoded 
     *
     * @param path
     * @return a path string conforming to the canonical method
     */
    public static String canonicalizePath(String path) {
        /* 
         * Jersey-common UriComponent API is used for the decode/encode procedure.
         *
         * Note, the "%" gets encoded to "%25".
         *
         * The ";" character is escaped beforehand and restored afterwards so that it is kept
         * as part of the segment path instead of being taken as a matrix parameter separator.
         */
        return decodeSemiColon(UriComponent.decodePath(encodeSemiColon(path), true).stream().map(segment -> UriComponent.encode(segment.getPath(), UriComponent.Type.PATH_SEGMENT)).collect(Collectors.joining("/")));
    }

    /**
     * Ensure that the ";" character is properly decoded and re-encoded per double-encoding strategy.
     */
    private static String encodeSemiColon(String unencodedPath) {
        // Order matters: an existing "%3B" is shifted to "%253B" first, so it stays distinct from
        // a literal ";" turned into "%3B". For example, "a;b%3Bc" becomes "a%3Bb%253Bc". A null
        // path throws NullPointerException here.
        return unencodedPath.replaceAll("%3B", "%253B").replaceAll(";", "%3B");
    }

    /**
     * Ensure that the ";" character is properly decoded and re-encoded per double-encoding strategy.
     */
    private static String decodeSemiColon(String encodedPath) {
        // Reverses encodeSemiColon. "%3B" is replaced first, and "%253B" contains no "%3B", so the
        // two do not collide. For example, "a%3Bb%253Bc" returns to "a;b%3Bc".
        return encodedPath.replaceAll("%3B", ";").replaceAll("%253B", "%3B");
    }
}
