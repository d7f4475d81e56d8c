/*
 * Static helpers shared across the service: lenient number parsing and JSON conversion, epoch and
 * age arithmetic against the system clock, cookie date and domain values taken from the current
 * HTTP request, discovery of this host's network addresses, randomized sleeping, login-state and
 * SCC-user checks, and {key} placeholder substitution from Properties. The class is never
 * instantiated. Its only shared state is a per-thread date formatter, a precompiled placeholder
 * pattern and a fixed array of login states. Most methods catch and log failures through the class
 * logger, so callers get a default, false or null instead of an exception.
 */
package com.syratec.svc.base.util;

import com.syratec.core.agentstate.LoginState;
import com.syratec.core.app.Clock;
import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.app.SpringApplicationContext;
import com.syratec.core.security.service.ISecurityService;
import com.syratec.core.security.util.SecurityUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class Utils {

    private static final Logger LOG = LogManager.getLogger(Utils.class);

    public static final String FORWARD_SLASH = "/";
    /**
     * Login states for which hasRmiSession returns true; membership is tested by equality against
     * these three entries.
     */
    public static final LoginState[] statesWithRmiSession = {LoginState.ACCEPT_NOTICE, LoginState.SELECT_SKILLS,
            LoginState.WORKING};

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. It formats in GMT
     * with the root locale, so day and month names don't follow the server's default locale.
     */
    private static final ThreadLocal<SimpleDateFormat> GMT_DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.ROOT);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f;
        }
    };

    /**
     * Captures the text between a '{' and the next '}', e.g. "name" in "{name}"; empty braces "{}"
     * never match because at least one character is required.
     */
    private static final Pattern substitutionPattern = Pattern.compile("\\{([^}]+)\\}");

    private Utils() {
    }

    /**
     * Only null or empty input returns the default directly; "abc", " 5" or a value beyond int
     * range throw NumberFormatException, which is logged and mapped to defaultValue.
     */
    public static int toInt(String s, int defaultValue) {
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }

        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            LOG.catching(e);
            return defaultValue;
        }
    }

    /**
     * Same contract as toInt for long values; defaultValue may be null, so callers must be ready
     * for a null result.
     */
    public static Long toLong(String s, Long defaultValue) {
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }

        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            LOG.catching(e);
            return defaultValue;
        }
    }

    /**
     * Returns number of seconds, that have elapsed since January 1, 1970.
     *
     * @return number of seconds
     */
    public static long nowEpochSeconds() {
        // Integer division truncates, so 1999 ms past a second boundary still reports the earlier
        // second.
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * A negative argument yields an instant in the past.
     */
    public static long epochSecondsInFuture(long seconds) {
        return nowEpochSeconds() + seconds;
    }

    public static String toJSONString(Object object) {
        return toJSONString(false, object);
    }

    /**
     * Compares now with the instant born + age: with born 1000, age 500 and the clock at 1200,
     * 1200 - 1500 = -300, so the result is younger; at exactly 1500 the difference is 0 and both
     * directions return false.
     */
    public static boolean isAgeInMilliSeconds(long bornMillis, long ageMillis, boolean youngerThan) {
        if (youngerThan) {
            return (Clock.systemClock().read() - (bornMillis + ageMillis)) < 0;
        }
        return (Clock.systemClock().read() - (bornMillis + ageMillis)) > 0;
    }

    public static boolean isAgeInMilliSecondsYounger(long bornMillis, long ageMillis) {
        return isAgeInMilliSeconds(bornMillis, ageMillis, true);
    }

    public static boolean isAgeInMilliSecondsOlder(long bornMillis, long ageMillis) {
        return isAgeInMilliSeconds(bornMillis, ageMillis, false);
    }

    /**
     * A fresh mapper is built per call; empty beans serialize instead of failing and null map
     * entries are left out. A null object gives the literal text "null", and on a serialization
     * error toString() is returned, so the result may not be JSON.
     */
    public static String toJSONString(boolean prettyPrint, Object object) {
        if (object == null) {
            return "null";
        }

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        try {
            return prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object)
                    : mapper.writeValueAsString(object);
        } catch (IOException e) {
            LOG.catching(e);
            return object.toString();
        }
    }

    /**
     * Unknown JSON properties are ignored; null input and any parse or mapping error both yield
     * null, so callers can't tell them apart.
     */
    public static Object toObject(String jsonString, Class<?> objectType) {
        if (jsonString == null) {
            return null;
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return mapper.readValue(jsonString, objectType);
        } catch (Exception e) {
            LOG.catching(e);
            return null;
        }
    }

    /**
     * Joins with a slash, e.g. tenant "42" and user "alice" give "42/alice".
     */
    public static String getTenantIdUsername(String tenantId, String username) {
        return tenantId + FORWARD_SLASH + username;
    }

    public static String getTenantIdUsername(Long tenantId, String username) {
        return getTenantIdUsername(String.valueOf(tenantId), username);
    }

    /**
     * Ten years from now, formatted in GMT in the Expires style used by cookies.
     */
    public static String getCookieExpiryTime() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, 10);
        return GMT_DATE_FORMAT.get().format(c.getTime());
    }

    public static String getCookieDomain(HttpServletRequest request) {
        // With no request passed, falls back to the request bound to the current thread; if that
        // is missing too, a fixed default domain is returned.
        if (request == null) {
            request = SecurityUtil.getCurrentHttpServletRequest();
        }

        if (request != null) {
            // Keeps the last two dot-separated labels: the greedy prefix stops at the last dot
            // still followed by another dot, so "app.eu.example.org" becomes "example.org"; a name
            // without dots is returned unchanged.
            return request.getServerName().replaceAll(".*\\.(?=.*\\.)", "");
        }

        return ".vendor.example";
    }

    /**
     * Skips wildcard and loopback addresses; for the rest it records both the literal address and
     * its canonical host name, which can trigger a reverse DNS lookup.
     */
    private static void addAddress(Set<String> dest, InetAddress address) {
        if (!address.isAnyLocalAddress()
                && !address.isLoopbackAddress()) {

            String hostAddress = address.getHostAddress();
            if (Objects.nonNull(hostAddress)) {
                dest.add(hostAddress);
            }

            String canonicalHostName = address.getCanonicalHostName();
            if (Objects.nonNull(canonicalHostName)) {
                dest.add(canonicalHostName);
            }
        }
    }

    public static Set<String> getLocalIPAddresses() {
        LOG.entry("getLocalIPAddresses");
        Set<String> ips = new HashSet<>();

        try {
            // First source: every address resolved for this host's canonical name. Each source has
            // its own try block, so a resolution failure still lets interfaces be enumerated.
            InetAddress[] addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getCanonicalHostName());
            if (addresses != null) {
                for (InetAddress addr : addresses) {
                    addAddress(ips, addr);
                }
            }
        } catch (Exception e) {
            LOG.catching(e);
        }

        try {
            // Second source: every address on every network interface; the set drops entries both
            // passes found.
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    addAddress(ips, enumIpAddr.nextElement());
                }
            }
        } catch (Exception e) {
            LOG.catching(e);
        }

        return LOG.exit(ips);
    }

    public static String clearIPAddress(String ipAddress) {
        // Strips an IPv6 scope suffix after the last '%', e.g. "fe80::1%eth0" becomes "fe80::1";
        // null, blank or suffix-free input comes back unchanged.
        int pSignPos = StringUtils.isNotBlank(ipAddress) ? ipAddress.lastIndexOf("%") : -1;
        if (pSignPos > -1) {
            return ipAddress.substring(0, pSignPos);
        }
        return ipAddress;
    }

    public static boolean isBlank(String str) {
        // Whitespace-only strings count as blank because of the trim.
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static boolean sleepRandomSec(int minSleepSeconds, int maxSleepSeconds) {
        LOG.entry("sleepRandomSec", minSleepSeconds, maxSleepSeconds);
        try {
            // Normalizes the range: reversed bounds are swapped, any bound below 1 resets the
            // range to 7..45, and the upper bound is capped at 200.
            if (minSleepSeconds > maxSleepSeconds) {
                int swap = maxSleepSeconds;
                maxSleepSeconds = minSleepSeconds;
                minSleepSeconds = swap;
            }
            if (minSleepSeconds < 1 || maxSleepSeconds < 1) {
                minSleepSeconds = 7;
                maxSleepSeconds = 45;
            }
            if (maxSleepSeconds > 200) {
                maxSleepSeconds = 200;
                minSleepSeconds = Math.min(minSleepSeconds, maxSleepSeconds);
            }
            Random random = new Random();

            //pre random
            int sleepSec = Math.abs(random.nextInt((maxSleepSeconds - minSleepSeconds + 1)) + minSleepSeconds);
            //post random
            sleepSec = Math.abs(random.nextInt((maxSleepSeconds - sleepSec + 1)) + sleepSec);

            LOG.info("sleepRandomSec " + sleepSec);
            // An interrupt during the sleep lands in the catch, so the method returns false
            // instead of propagating it.
            Thread.sleep(sleepSec * 1000);
            return LOG.exit(true);
        } catch (Exception e) {
            LOG.catching(e);
            return LOG.exit(false);
        }
    }

    public static boolean hasRmiSession(LoginState state) {
        return ArrayUtils.contains(statesWithRmiSession, state);
    }

    /**
     * Allows to check whether user is SCC user
     *
     * @param session         currently logged user's session
     * @param username        username to check
     * @param securityService an instance of security service to retrieve session
     * @return true if user is SCC, otherwise false
     */
    public static boolean isSCCUser(Session session, String username, ISecurityService securityService) {
        LOG.entry("isSCCUser", session, username);
        // Checks in order the passed session, the thread's SessionHolder session, then a lookup of
        // username through the security service, stopping at the first SCC user found.
        if (session != null
                && session.getUser() != null
                && session.getUser().isScc()) {
            return LOG.exit(true);
        }

        if (SessionHolder.getSession() != null
                && SessionHolder.getSession().getUser() != null
                && SessionHolder.getSession().getUser().isScc()) {
            return LOG.exit(true);
        }

        if (username != null) {
            try {
                // Without a given service, the Spring bean "securityService" is used if
                // registered; errors here are logged and leave the service null.
                if (securityService == null
                        && SpringApplicationContext.containsBean("securityService")) {
                    securityService = (ISecurityService) SpringApplicationContext.getBean("securityService");
                }
            } catch (Exception e) {
                LOG.catching(e);
            }

            if (securityService != null) {
                Session s = null;
                try {
                    // A failing lookup is logged and treated as no session, so the result is false
                    // rather than an exception.
                    s = securityService.getSessionByUsername(username);
                } catch (Exception e) {
                    LOG.catching(e);
                }
                if (s != null
                        && s.getUser() != null
                        && s.getUser().isScc()) {
                    return LOG.exit(true);
                }
            }
        }
        return LOG.exit(false);
    }

    /**
     * Utility method to add an object into provided container and don't worry if container is null (it will create new list).
     *
     * @param container container to add object into
     * @param obj       object to add into container
     */
    public static <T> List<T> addToNullArray(List<T> container, T obj) {
        // The given list is modified in place and returned; only a null container leads to a new
        // ArrayList.
        List<T> result = container == null ? new ArrayList<>() : container;
        result.add(obj);
        return result;
    }

    /**
     * Returns the provided iterable or an empty one if the provided one is null.
     *
     * @param iterable    the iterable to check
     * @return the original list or an empty one
     */
    public static <T> Iterable<T> emptyIfNull(Iterable<T> iterable) {
        return iterable == null ? Collections.emptyList() : iterable;
    }

    /**
     * Replaces variables like {...} in value with values in provided properties
     *
     * @param value       string with variables
     * @param properties  properties (key -> value) that should substitute the variables
     *
     * @return string with replaced variables
     */
    public static String replacePropertyKeys(String value, Properties properties) {
        // The matcher scans the original text while value is rewritten, so substituted values
        // containing braces aren't expanded again. Each replace swaps every occurrence of that
        // placeholder: "Hi {name}" with name=Ann gives "Hi Ann", and a missing key gives "Hi ".
        Matcher m = substitutionPattern.matcher(value);
        while(m.find()){
            String key = m.group(1);
            value = value.replace("{"+key+"}", properties.getProperty(key, ""));
        }
        return value;
    }
}
