/*
 * Tests the audit rules from the shipped apiaudit.xml and the cookie masking of traffic entries.
 * `audit` loads the rules through JAXB and applies the first rule that matches the method and
 * path; a matching rule may return null, which means no message. The masking tests pass byte
 * arrays through the processor for the STREAM or GETDATA data type. They check that Cookie and
 * Set-Cookie header values become asterisks of the same length, while text after the blank line
 * stays untouched.
 */
package com.fenlefen.api.router;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.api.router.audit.APIAuditLog;
import com.fenlefen.api.router.audit.APIAuditRule;
import com.fenlefen.api.router.cookieObfuscators.TmEntryProcessorFactory;
import com.fenlefen.api.topology.model.Service;

import jakarta.xml.bind.JAXBContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The API-call audit rules shipped in apiaudit.xml (first matching rule wins) and the masking of
 * cookies in the traffic entries that the router relays.
 */
public class RouterRulesTest {

    /**
     * Reads the rules in file order from the classpath.
     */
    private static List<APIAuditRule> shippedRules() throws Exception {
        try (InputStream in = RouterRulesTest.class.getClassLoader().getResourceAsStream("dist/conf/apiaudit.xml")) {
            return ((APIAuditLog) JAXBContext.newInstance(APIAuditLog.class).createUnmarshaller().unmarshal(in)).getAuditEntrys();
        }
    }

    /**
     * Returns the output of the first matching rule, which may be null, or "no rule" when none
     * matches.
     */
    private static String audit(String method, String path, String args) throws Exception {
        Service gw = new Service("APIGateway1", "http", 8080, null, true);
        // The id gives the "[instance-1]" part of some messages.
        gw.setId("instance-1");
        for (APIAuditRule rule : shippedRules()) {
            if (rule.isMatch(method, path)) {
                return rule.formatOutput(gw, method, path, args);
            }
        }
        return "no rule";
    }

    @Test
    public void firstMatchingRuleWritesTheMessage() throws Exception {
        assertEquals("Key property store data changed on 'APIGateway1': delete api/kps/store/k1", audit("delete", "api/kps/store/k1", null));
        // only the listed query arguments reach the message
        assertEquals("Management setting changed on 'APIGateway1': PUT api/management/servicename name=gw2",
                audit("PUT", "api/management/servicename", "secret=x&name=gw2"));
        assertEquals("API call 'POST api/domainaudit/log/reset' on 'APIGateway1' [instance-1]", audit("POST", "api/domainaudit/log/reset", null));
        // a matching rule without a message stops the search: reads are not audited
        assertNull(audit("GET", "api/kps/store/k1", null));
    }

    @Test
    public void methodListAndBadMatchTypeDecideTheMatch() {
        // Methods are a comma-separated list matched without regard to case, as "post" shows.
        APIAuditRule rule = new APIAuditRule();
        rule.setMethod("PUT,POST");
        rule.setPath("api/kps");
        rule.setPathMatch("STARTS_WITH");
        assertTrue(rule.isMatch("post", "api/kps/x"));
        assertFalse(rule.isMatch("DELETE", "api/kps/x"));
        assertFalse(rule.isMatch("PUT", "api/management"));
        // An unknown match type makes the rule match nothing.
        rule.setPathMatch("NO_SUCH_TYPE");
        assertFalse(rule.isMatch("PUT", "api/kps/x"));
    }

    @Test
    public void cookiesAreMaskedInRelayedTraffic() {
        // Each value becomes asterisks of its own length: "SESSIONID=abc" (13 characters) becomes
        // 13, "t=1" becomes 3; the "Cookie:" line after the blank line is body and stays.
        String stream = "GET /a HTTP/1.1\r\nHost: gw\r\nCookie: SESSIONID=abc\r\nSet-Cookie: t=1\r\n\r\nCookie: body";
        assertEquals("GET /a HTTP/1.1\r\nHost: gw\r\nCookie: *************\r\nSet-Cookie: ***\r\n\r\nCookie: body",
                mask(TmEntryProcessorFactory.DataType.STREAM, stream));

        // The data here sits inside JSON with escaped \r\n sequences, and the header inside that
        // string is still masked.
        String data = "{\"tag\":\"received\",\"data\":\"POST /b HTTP/1.1\\r\\nCookie: k=v\\r\\nAccept: */*\\r\\n\\r\\nCookie: x\"}";
        assertEquals("{\"tag\":\"received\",\"data\":\"POST /b HTTP/1.1\\r\\nCookie: ***\\r\\nAccept: */*\\r\\n\\r\\nCookie: x\"}",
                mask(TmEntryProcessorFactory.DataType.GETDATA, data));
    }

    private static String mask(TmEntryProcessorFactory.DataType type, String text) {
        // US-ASCII in both directions, so the test strings must be plain ASCII.
        return new String(TmEntryProcessorFactory.getProcessor(type).apply(text.getBytes(StandardCharsets.US_ASCII)),
                StandardCharsets.US_ASCII);
    }

    @Test
    public void lowercaseCookieHeaderIsMasked() {
        assertEquals("GET /a HTTP/1.1\r\ncookie: ***\r\n\r\n",
                mask(TmEntryProcessorFactory.DataType.STREAM, "GET /a HTTP/1.1\r\ncookie: k=v\r\n\r\n"));
    }

    @Test
    public void nonAsciiTextSurvivesCookieMasking() {
        String stream = "GET /a HTTP/1.1\r\nCookie: k=v\r\n\r\nCaf\u00e9";
        // The bytes are UTF-8, so é takes two bytes and must survive the masking unchanged.
        byte[] masked = TmEntryProcessorFactory.getProcessor(TmEntryProcessorFactory.DataType.STREAM)
                .apply(stream.getBytes(StandardCharsets.UTF_8));
        assertEquals("GET /a HTTP/1.1\r\nCookie: ***\r\n\r\nCaf\u00e9", new String(masked, StandardCharsets.UTF_8));
    }
}
