/*
 * Servlet filter that prepares per-request context, runs the rest of the chain, and then checks
 * the WebSocket handshake reply. Before the chain it clears the SessionHolder context, injects
 * logging context from the request and hands the response to SecurityUtil. In a finally block it
 * compares the response's Sec-WebSocket-Accept header with the Base64 SHA-1 of the request's
 * Sec-WebSocket-Key plus a fixed GUID, overwrites the header when they differ, and then clears the
 * context again. SHA-1 digests come from a commons-pool object pool that init must create before
 * any request reaches sha1base64.
 */
package com.syratec.core.lifecycle.filters;

import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.security.util.SecurityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;

import javax.annotation.PostConstruct;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.web.filter.OncePerRequestFilter;

public class F9FoundationFilter extends OncePerRequestFilter {
    private static final ILogger LOG = Log4jLogger.build(F9FoundationFilter.class);
    private static final String INFO_DELIMITER = "; ";
    private static final String INFO_PARAM_DELIMITER = ",";
    public F9FoundationFilter() {
        LOG.info("F9FoundationFilter");
    }

    /**
     * Created by init. Until then it is null, so sha1base64 fails inside its try block, logs the
     * exception and returns null, and the accept header is left untouched.
     */
    private GenericObjectPool<MessageDigest> digestPool;

    @PostConstruct
    public void init() {
        digestPool = new GenericObjectPool<>(new MessageDigestFactory());
        digestPool.setMaxIdle(100);
        digestPool.setMinIdle(50);
        // A negative max total means the pool sets no upper limit on digests, so concurrent
        // handshakes never wait for one; up to 100 idle digests are kept after they are returned.
        digestPool.setMaxTotal(-1);
    }

    @Override
    protected void doFilterInternal(final HttpServletRequest request, final HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        LOG.trace("doFilterInternal: request={}", getRequestInfo(request));

        // The context is cleared before the chain so that state left on a reused thread by an
        // earlier request is not seen, and cleared again in the finally block so that this
        // request's state does not carry over.
        SessionHolder.clearContext();
        LoggerContextInjector.injectContext(request);
        SecurityUtil.setCurrentHttpServletResponse(response);

        try {
            filterChain.doFilter(request, response);
        } finally {
            // verify the websocket handshake accept value and recompute it when it does not match the key
            final String key = request.getHeader("Sec-WebSocket-Key");
            // Only requests that carry a non-empty key are checked, and only when the chain has
            // already set an accept header; a missing header is not added here.
            if (key != null && !key.isEmpty()) {
                LOG.trace("Sec-WebSocket-Key:" + key);
                final String accept = response.getHeader("Sec-WebSocket-Accept");
                LOG.trace("WSFilter: Sec-WebSocket-Accept:" + accept);
                if (!StringUtils.isEmpty(accept)) {
                    // The expected value is Base64(SHA-1(key + GUID)); a null result from a failed
                    // digest leaves the header as the chain wrote it.
                    final String shabase64 = sha1base64(key);
                    if (shabase64 != null && !shabase64.equals(accept)) {
                        // override this correctly
                        LOG.warn("Corrected: Sec-WebSocket-Accept:" + shabase64
                                + "Sec-WebSocket-Key:" + key + "WSFilter: Sec-WebSocket-Accept:" + accept);
                        response.setHeader("Sec-WebSocket-Accept", shabase64);
                    }
                }
            }
            SessionHolder.clearContext();
        }
        LOG.trace("doFilterInternal: exit");
    }

    private String getRequestInfo(final HttpServletRequest request) {
        final StringBuilder buf = new StringBuilder();
        buf.append("URI:").append(request.getRequestURI()).append(INFO_DELIMITER);

        final Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            buf.append("Cookies:");
            for (final Cookie cookie : cookies) {
                final String name = cookie.getName();
                if (!name.startsWith("BIGipServer")) {
                    buf.append(name).append("=").append(cookie.getValue())
                            .append(INFO_PARAM_DELIMITER);
                }
            }
            buf.append(INFO_DELIMITER);
        }

        final Enumeration<String> e = request.getHeaderNames();
        if (e != null) {
            buf.append("Headers:");
            while (e.hasMoreElements()) {
                final String header = e.nextElement();
                buf.append(header).append("=").append(request.getHeader(header))
                        .append(INFO_PARAM_DELIMITER);
            }
        }
        return buf.toString();
    }

    //----------------------------------------------------------------------------------------------------------------
    // pooled SHA-1 digests used to compute the websocket handshake accept value
    //----------------------------------------------------------------------------------------------------------------
    class MessageDigestFactory extends BasePooledObjectFactory<MessageDigest> {
        @Override
        public MessageDigest create() throws Exception {
            // Each pooled object is its own SHA-1 instance, because a MessageDigest keeps internal
            // state and cannot be shared between threads in the middle of a digest.
            return MessageDigest.getInstance("SHA-1");
        }

        @Override
        public PooledObject<MessageDigest> wrap(MessageDigest obj) {
            return new DefaultPooledObject<MessageDigest>(obj);
        }

        @Override
        public void passivateObject(PooledObject<MessageDigest> pooledObject) {
            // Called when a digest goes back to the pool. The reset clears any partial input so
            // the next borrower starts empty, and failures are ignored so that returning a digest
            // never throws.
            if (pooledObject != null) {
                try {
                    MessageDigest digest = pooledObject.getObject();
                    digest.reset();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Fixed GUID that the WebSocket handshake appends to the client key before hashing.
     */
    private static final String WS_RFC_HANDSHAKE_GUID =
            "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private String sha1base64(String str) {
        str = str + WS_RFC_HANDSHAKE_GUID;
        MessageDigest md = null;
        try {
            md = digestPool.borrowObject();
            // The key is encoded as ISO-8859-1 bytes. The Base64 output is pure ASCII, so decoding
            // it with the same charset gives the exact text.
            return new String(new Base64().encode(md.digest(str.getBytes(StandardCharsets.ISO_8859_1))), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            LOG.catching(e);
        } finally {
            // Only a digest that was actually borrowed is returned, which keeps the pool's active
            // count correct when borrowObject throws.
            if (digestPool != null && md != null) {
                digestPool.returnObject(md);
            }
        }
        return null;
    }
}
