/*
 * Runs requests through RequestFilter under one policy served by the local filter server and
 * checks whether each ends at the block page, passes unchanged or is rewritten. The policy is set
 * once in policy(). Every test shares the AppSettings singleton it loads into, so a test that
 * changes a setting must restore it. The last test checks that updatePolicy falls back to the copy
 * saved on the earlier load.
 */
package brivedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import org.junit.BeforeClass;
import org.junit.Test;

public class RequestFilterTest {
    private static final AppSettings settings = AppSettings.getInstance();

    @BeforeClass
    public static void policy() throws Exception {
        StandIn.start();
        // blocked.example and allowed.example are also on the server's block list, which
        // StandIn.start sets.
        StandIn.policy("block_https=1\nblock_ip_host=1\nkeywords=casino\nwhitelist_domains=allowed.example\ngoogle_safe=1\n");
        settings.updatePolicy();
    }

    // The URI the proxy sends the request on to, or null when it refuses it.
    private static String filter(HttpMethod method, String uri) {
        HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, uri);
        return RequestFilter.filterRequest(request) ? request.getUri() : null;
    }

    @Test
    public void blockedRequestsGoToTheBlockPage() {
        assertEquals("http://127.0.0.1/", filter(HttpMethod.GET, "http://blocked.example/a"));
        assertEquals("http://127.0.0.1/", filter(HttpMethod.GET, "http://127.0.0.9/"));
        // The keyword casino matches the path Casino, so keyword checks ignore case.
        assertEquals("http://127.0.0.1/", filter(HttpMethod.GET, "http://news.example/Casino?x=1"));
        assertEquals("http://news.example/", filter(HttpMethod.GET, "http://news.example/"));
    }

    @Test
    public void whitelistDomainPassesAlthoughBlocked() {
        // The whitelist wins over the server's block list and also covers subdomains.
        assertEquals("http://www.allowed.example/", filter(HttpMethod.GET, "http://www.allowed.example/"));
        assertEquals("http://allowed.example/", filter(HttpMethod.GET, "http://allowed.example/"));
    }

    @Test
    public void httpsIsRefusedUnlessPassedThrough() {
        // With block_https=1 a CONNECT is refused outright rather than sent to the block page.
        assertEquals(null, filter(HttpMethod.CONNECT, "news.example:443"));
        settings.httpsPassThrough = true;
        try {
            assertEquals("news.example:443", filter(HttpMethod.CONNECT, "news.example:443"));
        } finally {
            settings.httpsPassThrough = false;
        }
    }

    @Test
    public void safeSearchRewrites() {
        assertEquals("http://216.239.38.120/search?q=x", filter(HttpMethod.GET, "http://www.google.com/search?q=x"));
        HttpRequest bing = new DefaultHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "http://www.bing.com/search?q=x");
        assertTrue(RequestFilter.filterRequest(bing));
        // Bing keeps its URI, and a cookie holds it to strict mode instead.
        assertTrue(bing.headers().get("Cookie").contains("ADLT=STRICT"));
    }

    @Test
    public void policyFallsBackToTheLastSaved() throws Exception {
        assertTrue(Files.readString(StandIn.home.resolve("conf/lastpolicy.txt")).contains("block_https=1"));
        Files.delete(StandIn.root.resolve("policy"));
        // With the server copy deleted, only the saved copy can set blockHttps back to true.
        settings.blockHttps = false;
        settings.updatePolicy();
        assertTrue(settings.blockHttps);
        assertFalse(settings.isWhitelistDomain("example"));
    }
}
