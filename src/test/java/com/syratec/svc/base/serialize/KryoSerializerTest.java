package com.syratec.svc.base.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syratec.core.excp.F9RuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Values stored through KryoSerializer (as the data store connectors do) come back equal,
 * including unmodifiable collections and the types it hands to Java serialization.
 */
public class KryoSerializerTest {

    private final ISerializer serializer = new KryoSerializer();

    @Test
    @SuppressWarnings("unchecked")
    public void storedValueComesBackEqual() {
        Map<String, Object> value = new HashMap<>();
        value.put("roles", Collections.unmodifiableList(new ArrayList<>(Arrays.asList("agent", "supervisor"))));
        value.put("locale", Locale.CANADA_FRENCH);
        value.put("authority", new SimpleGrantedAuthority("ROLE_ADMIN"));

        Map<String, Object> back = serializer.deserialize(serializer.serialize(value));

        assertEquals(value, back);
        List<String> roles = (List<String>) back.get("roles");
        try {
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
        assertNull(serializer.serialize(null));
        assertNull(serializer.deserialize(null));
    }
}
