package com.fenlefen.alert.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the event sink (an outside event-collecting server, not part of the product): it
 * takes events posted form-encoded to /events, as the gateway's event sender posts them, and keeps
 * them. An event without its time is refused (400); other methods than POST get 405.
 * Run: java com.fenlefen.alert.standin.EventSinkStandIn [port, default 9913].
 */
public class EventSinkStandIn extends HttpPeer {

    private final List<Map<String, String>> events = new CopyOnWriteArrayList<Map<String, String>>();

    public EventSinkStandIn(int port) throws IOException {
        super(port, "/events");
    }

    /** The events taken so far, oldest first: each its fields by name. */
    public List<Map<String, String>> getEvents() {
        return events;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "text/plain", "");
            return;
        }
        Map<String, String> event = parseForm(body(exchange));
        if (!event.containsKey("time")) {
            answer(exchange, 400, "text/plain", "an event needs its time");
            return;
        }
        events.add(event);
        System.out.println("event sink: event " + events.size() + " " + event);
        answer(exchange, 201, "text/plain", "event " + events.size());
    }

    public static void main(String[] args) throws IOException {
        new EventSinkStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9913);
    }
}
