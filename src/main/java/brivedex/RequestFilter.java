/*
 * Decides for each request seen by the local HTTP proxy whether to pass, redirect or refuse it.
 * filterRequest wraps the request in NxHttpRequest and runs the checks in order: whitelists,
 * HTTPS, IP host, blocked domain, URL keyword. It then applies safe-search rewrites when filtering
 * is enabled. filtersSource plugs it into LittleProxy, answering 403 whenever filterRequest
 * returns false. Shared state comes from the Config, AppSettings, AppLogger and HxTalkie
 * singletons, fetched once in the static initializer.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSource;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;

public class RequestFilter {
    private static Config appState = null;
    private static AppSettings proxyState = null;
    private static AppLogger logger = null;
    private static HxTalkie client = null;

    static {
        appState = Config.getInstance();
        proxyState = AppSettings.getInstance();
        logger = AppLogger.getInstance();
        client = HxTalkie.getInstance();
    }

    public static boolean isSafeSearchHost(String host) {
        // blacklist

        String[] exlHostArr = { "accounts.youtube.com" };
        // The exclusion is checked first so that "accounts.youtube.com" is refused even though it
        // also ends with ".youtube.com".
        for (String exlHost : exlHostArr) {
            if (host.endsWith(exlHost))
                return false;
        }

        // whitelist

        String[] incHostArr = { "www.bing.com", ".bing.com", "search.yahoo.com", "www.youtube.com", ".youtube.com" };
        for (String incHost : incHostArr) {
            if (host.endsWith(incHost))
                return true;
        }

        return false;
    }

    private static boolean isGoogleDomain(String host) {
        return host.matches("^(www\\.)?google\\.\\w{2,3}(\\.\\w{2})?$");
    }

    private static boolean isYoutubeDomain(String host) {
        return host.equals("www.youtube.com") || host.equals("m.youtube.com") || host.equals("youtubei.googleapis.com")
                || host.equals("www.youtube-nocookie.com");
    }

    /**
     * Rewrites the request in place for Yahoo search, Bing search or the YouTube hosts, returning
     * true when one branch ran. filterRequest ignores the result.
     */
    private static boolean applySafeSearchRewrite(NxHttpRequest nxRequest) {
        String host = nxRequest.unicodeHost;
        String path = nxRequest.path;

        // yahoo
        if (host.contains("search.yahoo.") && path.contains("/search")) {
            // The check keeps "&vm=r" from being appended twice when the request passes through
            // again.
            if (!nxRequest.uri.contains("&vm=r"))
                nxRequest.setUri(nxRequest.uri + "&vm=r");
            logger.logDebug("NPsSO, Yahoo url for safe-search: " + nxRequest.uri);
            return true;
        }

        // bing
        if (host.contains("bing.com") && path.contains("/search")) {
            HttpHeaders headers = nxRequest.getHeaders();
            String cookie = Lib.null2str(headers.get("Cookie"));
            String newCookie;
            // Any existing ADLT value made of letters is forced to STRICT; otherwise the cookie is
            // added.
            if (cookie.contains("ADLT="))
                newCookie = cookie.replaceAll("ADLT=[a-zA-Z]+", "ADLT=STRICT");
            else
                newCookie = cookie + "; ADLT=STRICT";

            headers.set("Cookie", newCookie);
            logger.logDebug("NPsSO, Bing cookie for safe-search: " + headers.get("Cookie"));
            return true;
        }

        // youtube
        if (isYoutubeDomain(host)) {
            HttpHeaders headers = nxRequest.getHeaders();
            // Splits cookies on ";" plus optional spaces so each "name=value" can be examined
            // alone.
            String[] cookieArr = Lib.null2str(headers.get("Cookie")).trim().split(";\\s*");
            for (int cookieIdx = 0; cookieIdx < cookieArr.length; ++ cookieIdx) {
                if (cookieArr[cookieIdx].startsWith("PREF=")) {
                    // Adds "&f2=8000000" to the PREF cookie once, e.g. "PREF=f1=50000000; X=1"
                    // becomes "PREF=f1=50000000&f2=8000000; X=1". Without a PREF cookie nothing is
                    // added.
                    if (!cookieArr[cookieIdx].contains("&f2=8000000"))
                        cookieArr[cookieIdx] = cookieArr[cookieIdx] + "&f2=8000000";
                }
            }

            headers.set("Cookie", Lib.join(cookieArr, "; "));
            logger.logDebug("NPsSO, Youtube cookie for safe-search: " + headers.get("Cookie"));
            return true;
        }

        return false;
    }

    private static boolean applyKeywordFilter(NxHttpRequest nxRequest) {
        // Lowercases host, path and query joined as a URL, e.g. "example.com/a?q=x". The keyword
        // match is therefore case-insensitive on the request side.
        String query = (nxRequest.unicodeHost + nxRequest.path + "?" + nxRequest.query).toLowerCase();
        String keyword = proxyState.findKeyword(query);
        if (Lib.isNotEmpty(keyword)) {
            logger.logProxyEvent(nxRequest.unicodeHost, "url_kw=" + keyword);
            return true;
        } else {
            return false;
        }
    }

    private static boolean isWhitelisted(String unicodeHost) {
        // The filter server's own host always passes, so the client can still reach it.
        if (unicodeHost.equals(client.currentServer()))
            return true;
        if (proxyState.isWhitelistedDomain(unicodeHost))
            return true;
        return false;
    }

    /**
     * Returns true to forward the request, possibly rewritten, and false to have it refused with
     * 403. The checks run in order and the first one that matches decides. Whitelists therefore
     * beat every block, and the HTTPS check comes before the domain and keyword checks.
     */
    public static boolean filterRequest(HttpRequest request) {
        // filtering off, let everything through
        if (!proxyState.proxyEnabled) {
            // With the proxy switched off no request is parsed or logged.
            return true;
        }

        NxHttpRequest nxRequest = null;
        try {
            // A request NxHttpRequest cannot parse is refused.
            nxRequest = new NxHttpRequest(request);
        } catch (Exception e) {
            System.out.println(e);
            return false;
        }

        // whitelisted-host

        if (isWhitelisted(nxRequest.asciiHost)) {
            // isWhitelisted is given the ASCII host, while the whitelist-domain check below uses
            // the Unicode host.
            return true;
        }

        // whitelist-domain

        if (proxyState.isWhitelistDomain(nxRequest.unicodeHost)) {
            logger.logInfo("NPfR, Whitelist domain, " + nxRequest.uri);
            return true;
        }

        // https-site

        if (proxyState.blockHttps && nxRequest.isHttps) {
            logger.logDebug("NPfR, " + nxRequest.unicodeHost + " blocked as a HTTPS site!");
            logger.logProxyEvent(nxRequest.unicodeHost, "https");
            // HTTPS requests are logged as blocked, and httpsPassThrough alone decides whether
            // they are forwarded or refused.
            return proxyState.httpsPassThrough;
        }

        // ip-host

        if (proxyState.blockIpHosts && LibNet.isValidIp(nxRequest.unicodeHost)) {
            logger.logDebug("NPfR, " + nxRequest.unicodeHost + " blocked as an IP host!");
            logger.logProxyEvent(nxRequest.unicodeHost, "ip_host");
            // Returns true so the proxy forwards the request as redirectToBlockPage left it rather
            // than answering 403; the same holds for the two checks below.
            nxRequest.redirectToBlockPage();
            return true;
        }

        // block-domain

        if (appState.isFilterEnabled() && client.isBlocked(nxRequest.asciiHost)) {
            // Blocked domains are looked up through HxTalkie only while filtering is enabled.
            logger.logDebug("NPfR, " + nxRequest.unicodeHost + " is a blocked domain!");
            nxRequest.redirectToBlockPage();
            return true;
        }

        // url-keyword

        if (nxRequest.isHttp && applyKeywordFilter(nxRequest)) {
            // Keyword filtering applies only to plain HTTP requests.
            nxRequest.redirectToBlockPage();
            return true;
        }

        // safe-search for featured-site

        if (appState.isFilterEnabled()) {
            String safeSearchIp = proxyState.getSafeSearchIp(nxRequest.unicodeHost);
            if (Lib.isNotEmpty(safeSearchIp))
                nxRequest.setUri(nxRequest.uri.replaceFirst(nxRequest.unicodeHost, safeSearchIp));
            // Runs after the IP swap, so both rewrites can apply to one request.
            if (isSafeSearchHost(nxRequest.unicodeHost))
                applySafeSearchRewrite(nxRequest);
        }

        return true;
    }

    // The local proxy's filters: every client request that filterRequest turns down is refused (403).
    public static HttpFiltersSource filtersSource() {
        return new HttpFiltersSourceAdapter() {
            @Override
            public HttpFilters filterRequest(HttpRequest originalRequest, ChannelHandlerContext ctx) {
                return new HttpFiltersAdapter(originalRequest, ctx) {
                    @Override
                    public HttpResponse clientToProxyRequest(HttpObject httpObject) {
                        // Only the request head is judged; content chunks and allowed requests
                        // return null, which lets LittleProxy keep proxying.
                        if (httpObject instanceof HttpRequest && !RequestFilter.filterRequest((HttpRequest) httpObject))
                            return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
                        return null;
                    }
                };
            }
        };
    }
}
