/*
 * Keeps one client-side state holder per thread, with a target URL, an auth token and a lazily
 * built HTTP client that shares a cookie store. Callers get the instance via getClientContext and
 * drop it with clearContext.
 */
package com.syratec.svc.base.context;

import com.syratec.core.security.service.auth.data.Token;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ClientContext {

    /**
     * Each thread sees its own instance, so state never leaks between threads unless the same
     * thread reuses it.
     */
    private static final ThreadLocal<ClientContext> contextThreadLocal = new ThreadLocal<>();

    /**
     * Creates and stores an instance on the first call in a thread; later calls in that thread
     * return that same object.
     */
    public static ClientContext getClientContext() {

        ClientContext context = contextThreadLocal.get();

        if (context == null) {
            context = new ClientContext();
            contextThreadLocal.set(context);
        }

        return context;
    }

    /**
     * After removal, the next getClientContext call in this thread starts over with the default
     * URL and no client or token.
     */
    public static void clearContext() {

        contextThreadLocal.remove();
    }

    private ClientContext() {

    }

    private CookieStore cookieStore;

    private Token token;

    private String url = "http://127.0.0.1:18080/appsvcs/rs/svc";

    private CloseableHttpClient client;

    public String getUrl() {

        return url;
    }

    public void setUrl(String url) {

        this.url = url;
    }

    /**
     * Builds the client only once; any cookie store set before the first call is replaced by a
     * fresh BasicCookieStore, which the new client then uses.
     */
    public CloseableHttpClient getClient() {

        if (client == null) {
            HttpClientBuilder builder = HttpClientBuilder.create();
            setCookieStore(new BasicCookieStore());
            builder.setDefaultCookieStore(getCookieStore());
            client = builder.build();
        }

        return client;
    }

    public void setClient(CloseableHttpClient client) {

        this.client = client;
    }

    public CookieStore getCookieStore() {

        return cookieStore;
    }

    public void setCookieStore(CookieStore cookieStore) {

        this.cookieStore = cookieStore;
    }

    public Token getToken() {

        return token;
    }

    public void setToken(Token token) {

        this.token = token;
    }
}
