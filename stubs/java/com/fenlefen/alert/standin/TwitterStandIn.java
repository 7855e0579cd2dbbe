package com.fenlefen.alert.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Twitter REST API (an outside service, not part of the product), for one
 * application and one user: POST /1.1/statuses/update.json posts the form field "status" when the
 * request is signed with OAuth 1.0a (HMAC-SHA1) by the application's consumer key and secret and
 * the user's access token and secret; it answers the new status as JSON. An unsigned or wrongly
 * signed request gets 401, a missing status 403. Point the client at it with the system property
 * twitter4j.restBaseURL=http://127.0.0.1:PORT/1.1/.
 * Run: java com.fenlefen.alert.standin.TwitterStandIn port consumerKey consumerSecret token tokenSecret.
 */
public class TwitterStandIn extends HttpPeer {

    private final String consumerKey;
    private final String consumerSecret;
    private final String token;
    private final String tokenSecret;
    private final List<String> statuses = new CopyOnWriteArrayList<String>();

    public TwitterStandIn(int port, String consumerKey, String consumerSecret, String token, String tokenSecret)
            throws IOException {
        super(port, "/1.1/statuses/update.json");
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.token = token;
        this.tokenSecret = tokenSecret;
    }

    /** The texts posted so far, oldest first. */
    public List<String> getStatuses() {
        return statuses;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(body(exchange));
        Map<String, String> oauth = parseAuthorization(exchange.getRequestHeaders().getFirst("Authorization"));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
        if (oauth == null || !consumerKey.equals(oauth.get("oauth_consumer_key")) || !token.equals(oauth.get("oauth_token"))
                || !signature(exchange.getRequestMethod(), url, oauth, form).equals(oauth.get("oauth_signature"))) {
            answer(exchange, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            return;
        }
        String text = form.get("status");
        if (text == null || text.isEmpty()) {
            answer(exchange, 403, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
            return;
        }
        statuses.add(text);
        long id = statuses.size();
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = f.format(new Date());
        String user = token.matches("\\d+-.*") ? token.substring(0, token.indexOf('-')) : "0";
        System.out.println("twitter: status " + id + " " + text);
        answer(exchange, 200, "application/json", "{\"created_at\":\"" + created + "\",\"id\":" + id + ",\"id_str\":\"" + id
                + "\",\"text\":\"" + json(text) + "\",\"user\":{\"id\":" + user + ",\"id_str\":\"" + user
                + "\",\"screen_name\":\"user" + user + "\",\"created_at\":\"" + created + "\"}}");
    }

    /** The fields of an "OAuth k="v", ..." header, or null when it is not one. */
    private static Map<String, String> parseAuthorization(String header) {
        if (header == null || !header.startsWith("OAuth "))
            return null;
        Map<String, String> fields = new TreeMap<String, String>();
        for (String part : header.substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0)
                continue;
            String value = part.substring(eq + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2)
                value = value.substring(1, value.length() - 1);
            fields.put(part.substring(0, eq).trim(), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** The OAuth 1.0a HMAC-SHA1 signature of the request (RFC 5849, section 3.4). */
    private String signature(String method, String url, Map<String, String> oauth, Map<String, String> form) {
        List<String> params = new ArrayList<String>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
                params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        }
        for (Map.Entry<String, String> e : form.entrySet())
            params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
        params.sort(null);
        String base = method.toUpperCase(Locale.ENGLISH) + "&" + encode(url) + "&" + encode(String.join("&", params));
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    public static void main(String[] args) throws IOException {
        new TwitterStandIn(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
    }
}
