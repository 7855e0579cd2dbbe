/*
 * Builds the Body subclass that create uses for a given content type.
 */
package com.fenlefen.mime;

public interface BodyFactory {
    Body createBodypart(HeaderSet headers, ContentType contentType);
}
