package com.fenlefen.circuit.log;

import com.fenlefen.circuit.Message;
import com.fenlefen.runtime.interfaces.AccessLogService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The access log of the HTTP listeners: one line per request, in the common log format
 * (client, user, time, request line, status, bytes sent), to the log4j logger "AccessLog".
 */
public class AccessLogger2 implements AccessLogService {

    private static final AccessLogger2 instance = new AccessLogger2();
    private static final Logger log = LogManager.getLogger("AccessLog");

    private static final String[] REQUEST_ATTRIBUTES = {
        "http.request.clientaddr", "authentication.subject.id", "http.request.verb",
        "http.request.uri", "http.request.version" };

    public static AccessLogger2 getInstance() {
        return instance;
    }

    /**
     * The request attributes of the message that the log line needs, taken before the policy
     * changes them.
     */
    public Map<String, Object> getInitialMsgAtts(Message m) {
        Map<String, Object> atts = new HashMap<String, Object>();
        for (String name : REQUEST_ATTRIBUTES)
            atts.put(name, m.get(name));
        atts.put("time", new Date());
        return atts;
    }

    /**
     * Writes the line of the request, with the http.response.status and the content.body put in
     * the attributes after the policy ran.
     */
    public void log(Map<String, Object> atts) {
        Object body = atts.get("content.body");
        Object size = "-";
        if (body instanceof com.fenlefen.mime.Body) {
            try {
                size = ((com.fenlefen.mime.Body) body).getContentLength(0);
            } catch (java.io.IOException e) {
                size = "-";
            }
        }
        Date time = (Date) atts.get("time");
        String when = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(time != null ? time : new Date());
        log.info(text(atts.get("http.request.clientaddr")) + " - " + text(atts.get("authentication.subject.id"))
            + " [" + when + "] \"" + text(atts.get("http.request.verb")) + " " + text(atts.get("http.request.uri"))
            + " " + text(atts.get("http.request.version")) + "\" " + text(atts.get("http.response.status")) + " " + size);
    }

    private static String text(Object o) {
        return (o == null) ? "-" : o.toString();
    }
}
