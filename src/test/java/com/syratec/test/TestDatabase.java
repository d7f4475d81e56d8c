package com.syratec.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Test helper for the MariaDB the tests run against: connects with the data source settings of
 * appsvcs.properties (dataSource.url/username/password), loads schema.sql, and runs setup SQL
 * with parameters. Shared by the areas' tests.
 */
public final class TestDatabase {

    private TestDatabase() {
    }

    public static Connection connect() throws SQLException {
        Properties settings = new Properties();
        try (InputStream in = TestDatabase.class.getClassLoader().getResourceAsStream("appsvcs.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Properties user = new Properties();
        user.put("user", settings.getProperty("dataSource.username"));
        user.put("password", settings.getProperty("dataSource.password"));
        // a webapp's shutdown takes the driver out of DriverManager, so the driver is asked directly
        return new com.mysql.cj.jdbc.Driver().connect(settings.getProperty("dataSource.url"), user);
    }

    /**
     * Creates the tables of schema.sql that don't exist yet.
     */
    public static void loadSchema() throws SQLException {
        String schema;
        try {
            schema = new String(Files.readAllBytes(Paths.get(TestDatabase.class.getClassLoader().getResource("schema.sql").toURI())),
                    StandardCharsets.UTF_8);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sql = new StringBuilder();
        for (String line : schema.split("\n")) {
            if (!line.trim().startsWith("--")) {
                sql.append(line).append('\n');
            }
        }
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            for (String statement : sql.toString().split(";\\s*\n")) {
                if (!statement.trim().isEmpty()) {
                    stmt.execute(statement);
                }
            }
        }
    }

    /**
     * Runs one statement with its values bound in order; returns the update count.
     */
    public static int execute(String sql, Object... params) throws SQLException {
        try (Connection conn = connect(); PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setObject(i + 1, params[i]);
            }
            return stmt.executeUpdate();
        }
    }

    /**
     * The stored form of a password the security service checks: iterations:salt:hash of PBKDF2WithHmacSHA256.
     */
    public static String passwordHash(String password) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 256)).getEncoded();
        return "1000:" + Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
    }

    /**
     * Makes anew an active user (vcc flag bit 15) of the org with password "secret" and the Agent role.
     */
    public static void replaceAgent(long id, long org, String username) throws Exception {
        execute("REPLACE INTO users (id, domain_id, username, password, vcc_flags) VALUES (?, ?, ?, ?, ?)",
                id, org, username, passwordHash("secret"), 1 << 15);
        execute("DELETE FROM user_roles WHERE user_id = ?", id);
        execute("INSERT INTO user_roles (user_id, name) VALUES (?, ?)", id, "Agent");
    }
}
