/*
 * Decides whether a message carries a multipart body by checking that the "content.body" content
 * type starts with "multipart". A missing body, content type or type string gives false.
 */
package com.fenlefen.coreapireg.runtime.broker.parameters;

import com.fenlefen.circuit.Message;
import com.fenlefen.mime.Body;
import com.fenlefen.mime.ContentType;

final class ParamUtils {
    private ParamUtils() {
    }

    public static boolean isMultiPart(Message m) {
        Body body = (Body) m.get("content.body");
        if (body != null) {
            ContentType ct = body.getContentType();
            if (ct != null) {
                String ctt = ct.getType();
                if (ctt != null) {
                    return ctt.startsWith("multipart");
                }
            }
        }
        return false;
    }
}
