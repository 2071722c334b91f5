// Stand-in for org.littleshoot.a.a.n, the proxy bootstrap of an obfuscated LittleProxy build that called
// RequestFilter.filterRequest itself. It hands on to the served LittleProxy: name, allow-local-only, port,
// start, with a filter that refuses (403) every client request that RequestFilter.filterRequest turns down.
package org.littleshoot.a.a;

import brivedex.RequestFilter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import org.littleshoot.proxy.HttpFilters;
import org.littleshoot.proxy.HttpFiltersAdapter;
import org.littleshoot.proxy.HttpFiltersSourceAdapter;
import org.littleshoot.proxy.HttpProxyServer;
import org.littleshoot.proxy.HttpProxyServerBootstrap;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;

public class n {
    private final HttpProxyServerBootstrap bootstrap = DefaultHttpProxyServer.bootstrap();

    public static n e() {
        return new n();
    }

    public n a(String name) {
        bootstrap.withName(name);
        return this;
    }

    public n a(boolean allowLocalOnly) {
        bootstrap.withAllowLocalOnly(allowLocalOnly);
        return this;
    }

    public n a(int port) {
        bootstrap.withPort(port);
        return this;
    }

    public HttpProxyServer a() {
        return bootstrap.withFiltersSource(new HttpFiltersSourceAdapter() {
            @Override
            public HttpFilters filterRequest(HttpRequest originalRequest, ChannelHandlerContext ctx) {
                return new HttpFiltersAdapter(originalRequest, ctx) {
                    @Override
                    public HttpResponse clientToProxyRequest(HttpObject httpObject) {
                        if (httpObject instanceof HttpRequest && !RequestFilter.filterRequest((HttpRequest) httpObject))
                            return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN);
                        return null;
                    }
                };
            }
        }).start();
    }
}
