/*
 * Stand-in for the cloud token issuer (its JWKS endpoint), which can't be had here: a local RSA key
 * whose public part is served at http://localhost:<port>/.well-known/jwks.json, and which signs
 * tokens as that issuer. Not part of the project's code.
 */
package com.syratec.standin.sso;

import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

public class LocalJwksIssuer {

    private static final String KEY_ID = "local-key-1";

    private final int port;
    private final KeyPair keyPair;
    private HttpServer server;

    public LocalJwksIssuer(int port) throws NoSuchAlgorithmException {
        this.port = port;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/.well-known/jwks.json", exchange -> {
            byte[] body = jwks().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The issuer name the tokens carry; the JWKS lies under it. */
    public String getIssuer() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** A token signed with this issuer's key (RS256, kid set), valid for an hour. */
    public String sign(Map<String, Object> claims) {
        return Jwts.builder()
                .setHeaderParam("kid", KEY_ID)
                .setClaims(claims)
                .setIssuer(getIssuer())
                .setExpiration(new Date(System.currentTimeMillis() + 3600_000L))
                .signWith(keyPair.getPrivate(), SignatureAlgorithm.RS256)
                .compact();
    }

    private String jwks() {
        RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
        return "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"" + KEY_ID
                + "\",\"n\":\"" + base64Url(key.getModulus()) + "\",\"e\":\"" + base64Url(key.getPublicExponent()) + "\"}]}";
    }

    private static String base64Url(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] unsigned = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
            bytes = unsigned;
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
