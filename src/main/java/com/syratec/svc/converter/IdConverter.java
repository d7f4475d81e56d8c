/*
 * Converts ids between Long and String form, singly, in collections and as map keys. Every
 * String-to-Long path goes through STR_2_LONG_CONVERTER, so a non-numeric id always becomes an
 * F9RuntimeException with code 4 naming the field. Null maps to null in both directions.
 */
package com.syratec.svc.converter;

import com.syratec.core.excp.F9RuntimeException;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class for converting domain case where the ID is represented as {@link Long}
 * to Freedom backend where the ID is represented as {@link String}.
 *
 */
public final class IdConverter {

    private static final Function<Long, String> LONG_2_STR_CONVERTER = input -> input != null ? input.toString() : null;

    /**
     * fieldName only fills the error text, e.g. "Invalid agentId value" for convertAgentId("x1");
     * the NumberFormatException is kept as the cause.
     */
    private static final BiFunction<String, String, Long> STR_2_LONG_CONVERTER = (input, fieldName) -> {
        try {
            return input != null ? Long.valueOf(input) : null;
        } catch (NumberFormatException e) {
            throw new F9RuntimeException(4L, "Invalid " + fieldName + " value", e);
        }
    };

    private IdConverter() {
    }

    public static Long convert(String id) {
        return convert(id, "id");
    }

    public static Long convert(String id, String fieldName) {
        return STR_2_LONG_CONVERTER.apply(id, fieldName);
    }

    public static String convert(Long id) {
        return LONG_2_STR_CONVERTER.apply(id);
    }

    /**
     * An invalid string still throws here; only null becomes an absent Optional.
     */
    public static Optional<Long> convertNullable(String id) {
        return Optional.fromNullable(convert(id));
    }

    public static String convertNullable(Optional<Long> id) {
        return convert(id.orNull());
    }

    /**
     * Collects to a set, so duplicate numbers collapse: {7, 7, 8} gives two strings. The
     * Collection overloads collect to lists and keep duplicates and order.
     */
    public static Collection<String> convertLongs(long[] target) {
        return target == null ? null : Arrays.stream(target).mapToObj(String::valueOf).collect(Collectors.toSet());
    }

    public static Set<String> convertLongs(Set<Long> target) {
        return target == null ? null : target.stream().map(LONG_2_STR_CONVERTER).collect(Collectors.toSet());
    }

    public static Collection<String> convertLongs(Collection<Long> target) {
        return target == null ? null : target.stream().map(LONG_2_STR_CONVERTER).collect(Collectors.toList());
    }

    public static Collection<Long> convertStrings(Collection<String> target) {
        return target == null ? null : target.stream().map(IdConverter::convert).collect(Collectors.toList());
    }

    public static Set<Long> convertStrings(Set<String> target) {
        return target == null ? null : target.stream().map(IdConverter::convert).collect(Collectors.toSet());
    }

    /**
     * Keys that parse to the same number, such as "01" and "1", land on one Long key, and
     * whichever entry the iteration reaches last wins. A null key stays a null key.
     */
    public static <T> Map<Long, T> convertStrings(Map<String, T> from) {
        if(from == null) {
            return null;
        }
        final Map<Long , T> finalMap = new HashMap<>();
        from.forEach((k,v) -> finalMap.put(convert(k), v));
        return finalMap;
    }


    public static <T> Map<String, T> convertLongs(Map<Long, T> from) {
        if(from == null) {
            return null;
        }
        final Map<String , T> to = new HashMap<>();
        from.forEach((k,v) -> to.put(convert(k), v));
        return to;
    }

    /**
     * These named wrappers only change the field name used in the error message.
     */
    public static Long convertAgentId(String agentId) {
        return convert(agentId, "agentId");
    }

    public static Long convertSkillId(String skillId) {
        return convert(skillId, "skillId");
    }

    public static Long convertSupervisorId(String supervisorId) {
        return convert(supervisorId, "supervisorId");
    }
}
