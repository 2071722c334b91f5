package brivedex;

import com.jahastech.jahaslib.Lib;

import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;

// A proxied request taken apart for the filter: "http://host/path?query", or "host:port" for a CONNECT.
public class NxHttpRequest {
    private HttpRequest request = null;

    public String uri = "";
    public String path = "";
    public String query = "";
    public String asciiHost = "";
    public String unicodeHost = "";
    public boolean isHttp = false;
    public boolean isHttps = false;

    public NxHttpRequest(HttpRequest request) throws MalformedURLException {
        this.request = request;
        uri = request.getUri();
        isHttps = request.getMethod().equals(HttpMethod.CONNECT);
        String host = uri.replaceFirst(":\\d+$", "");
        if (!isHttps) {
            URL url = new URL(uri);
            isHttp = url.getProtocol().equals("http");
            host = url.getHost();
            path = url.getPath();
            query = Lib.null2str(url.getQuery());
        }
        asciiHost = IDN.toASCII(host).toLowerCase();
        unicodeHost = IDN.toUnicode(asciiHost);
    }

    public void setUri(String uri) {
        this.uri = uri;
        request.setUri(uri);
    }

    public HttpHeaders getHeaders() {
        return request.headers();
    }

    // Points the request at the filter server's block page.
    public void redirectToBlockPage() {
        HxTalkie client = HxTalkie.getInstance();
        setUri(isHttps ? client.getServerHost() + ":443" : client.getServerUrl() + "/");
        request.headers().set("Host", client.getServerHost());
    }
}
