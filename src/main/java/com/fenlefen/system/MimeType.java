package com.fenlefen.system;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import com.fenlefen.mime.ContentType;

/**
 * Content types of file extensions (with their dot, as ".xml").
 */
public class MimeType
{
    private static final String[][] TYPES = {
        { ".xml", "text/xml" }, { ".json", "application/json" }, { ".txt", "text/plain" },
        { ".html", "text/html" }, { ".htm", "text/html" }, { ".csv", "text/csv" },
        { ".zip", "application/zip" }, { ".pdf", "application/pdf" }, { ".dat", "application/octet-stream" },
        { ".wsdl", "text/xml" }, { ".xsd", "text/xml" }, { ".gif", "image/gif" }, { ".jpg", "image/jpeg" },
        { ".png", "image/png" }, { ".mdn", "message/disposition-notification" },
    };

    private static final Map<String, String> byExtension = new HashMap<String, String>();
    private static final Map<String, String> byType = new HashMap<String, String>();

    static
    {
        for (String[] t : TYPES)
        {
            byExtension.put(t[0], t[1]);
            byType.putIfAbsent(t[1], t[0]);
        }
    }

    private MimeType()
    {
    }

    /**
     * @return the content type of the extension (any case); application/octet-stream when it is
     * not known
     */
    public static ContentType typeForExtension(String extension)
    {
        String ext = extension.toLowerCase();
        String type = byExtension.get(ext);
        if (type == null)
            type = URLConnection.getFileNameMap().getContentTypeFor("file" + ext);
        return new ContentType(ContentType.Authority.MIME, type != null ? type : "application/octet-stream");
    }

    /**
     * @return the extension, with its dot, of the type; null when the type is not known
     */
    public static String extensionForMime(String type)
    {
        return byType.get(type.toLowerCase());
    }
}
