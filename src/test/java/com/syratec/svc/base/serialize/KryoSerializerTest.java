/*
 * Round-trips values through the kryoSerializer bean of the base Spring context, which is loaded
 * once for the class and closed after it. One test checks that a map holding an unmodifiable list,
 * a Locale and a Spring authority comes back equal, with the list still unmodifiable. The other
 * checks that an exception keeps its id and message, and that null passes through both serialize
 * and deserialize as null.
 */
package com.syratec.svc.base.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.FrameworkTestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Values stored through KryoSerializer (as the data store connectors do) come back equal,
 * including unmodifiable collections and the types it hands to Java serialization.
 */
public class KryoSerializerTest {

    private static XmlWebApplicationContext context;
    private static ISerializer serializer;

    @BeforeClass
    public static void start() {
        context = FrameworkTestContext.load("classpath:spring/base-context.xml");
        serializer = (ISerializer) context.getBean("kryoSerializer");
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storedValueComesBackEqual() {
        Map<String, Object> value = new HashMap<>();
        // The unmodifiable wrapper is what must survive. Equality alone would also pass for a
        // plain list, which is why the add attempt below exists.
        value.put("roles", Collections.unmodifiableList(new ArrayList<>(Arrays.asList("agent", "supervisor"))));
        value.put("locale", Locale.CANADA_FRENCH);
        value.put("authority", new SimpleGrantedAuthority("ROLE_ADMIN"));

        Map<String, Object> back = serializer.deserialize(serializer.serialize(value));

        // Map equality compares each entry with equals, so the list compares by its elements and
        // the locale and authority by value.
        assertEquals(value, back);
        List<String> roles = (List<String>) back.get("roles");
        try {
            // Must throw. A list restored as a modifiable copy would pass the equality check above
            // but fail here.
            roles.add("x");
            org.junit.Assert.fail("unmodifiable list came back modifiable");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void exceptionKeepsIdAndMessageAndNullStaysNull() {
        F9RuntimeException back = serializer.deserialize(serializer.serialize(new F9RuntimeException(5003L, "no such sound")));
        assertEquals(5003L, back.getId());
        assertEquals("no such sound", back.getMessage());
        // Null in gives null out in both directions, with no exception.
        assertNull(serializer.serialize(null));
        assertNull(serializer.deserialize(null));
    }
}
