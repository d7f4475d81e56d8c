/*
 * Turns the throwable attached to a log event into a flat record for structured logging. init
 * walks to the deepest cause and classifies it through the static categoryMap, falling back to
 * instanceof checks. It also collects every message in the cause chain, filters the stack frames,
 * and copies the thread context, merging in any context carried by a root cause of type
 * F9RuntimeException. toJSONString serializes the record through its public getters and falls back
 * to toString if that fails. The setters and the no-arg constructor let a caller fill the same
 * record field by field.
 */
package com.syratec.core.app.logger.plugin;

import com.syratec.core.excp.F9RuntimeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LogEvent;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

public class ExceptionData {

    private String level;
    private String category;
    private String message;
    /**
     * Stays 0, like the other fields stay null, when the event carries no throwable.
     */
    private long timestamp;
    private List<String> stackTrace;
    private List<String> messageChain;
    /**
     * Values are strings; importContext converts the exception's context values with toString
     * before storing them.
     */
    private Map<String, String> context;
    private String logSource;

    public ExceptionData() {
    }

    public ExceptionData(LogEvent event) {
        init(event);
    }

    /**
     * The given message replaces the throwable's own message that init stored. It is kept even
     * when the event has no throwable and init leaves every other field unset.
     */
    public ExceptionData(LogEvent event, String message) {
        this(event);
        this.message = message;
    }

    private void init(LogEvent event) {

        // A null event, or an event without a throwable, leaves the object empty: timestamp 0 and
        // all other fields null.
        if (event == null) {
            return;
        }

        final Throwable th = event.getThrown();

        if (th == null) {
            return;
        }

        // Found first because the category and the context import depend on the deepest cause, not
        // on th itself. For example, a RuntimeException wrapping a SQLException is classified as
        // Database.
        final Throwable rootCause = getRootCause(th);

        this.level = event.getLevel() != null ? event.getLevel().toString() : null;
        this.timestamp = event.getTimeMillis();
        this.category = getExceptionCategory(rootCause);
        // Only the outermost message goes here; the messages of the causes are kept in
        // messageChain.
        this.message = th.getMessage();
        this.messageChain = getMessageChain(th);
        this.stackTrace = getStackTrace(th);
        this.context = ThreadContext.getContext();

        // Only the deepest throwable is checked, so an F9RuntimeException that itself wraps a
        // cause contributes no context.
        if (rootCause != null && rootCause instanceof F9RuntimeException) {
            importContext((F9RuntimeException) rootCause);
        }

        // Resolves to the private StackTraceElement overload, which gives an empty string when the
        // event has no source.
        this.logSource = toString(event.getSource());
    }

    private final void importContext(F9RuntimeException ex) {

        if (ex.getContext() == null || ex.getContext().isEmpty()) {
            return;
        }

        if (context == null) {
            context = new HashMap<>();
        }

        for (final Map.Entry<String, ?> ec : ex.getContext().entrySet()) {

            if (ec == null) {
                continue;
            }

            final String ecKey = ec.getKey();

            if (ecKey == null) {
                continue;
            }

            final Object ecVal = ec.getValue();

            // Entries from the exception overwrite thread-context entries with the same key. Null
            // keys are skipped, while null values stay as entries, which toJSONString then leaves
            // out.
            context.put(ecKey, ecVal != null ? ecVal.toString() : null);
        }
    }

    enum ExceptionCategory {
        Config,
        Runtime,
        Validation,
        Aerospike,
        Network,
        Database,
        User,
        UserTemporary,
        Throttle,
        MessageBus,
        NullPointer,
        Spring,
        Remote,
        Call,
        CRMData,
        Other
    }

    /**
     * Returns messages from the outermost throwable to the root cause. For example,
     * RuntimeException("load failed") caused by IOException("disk") gives ["load failed", "disk"].
     * A throwable without a message adds a null element. A null input gives an empty list, not
     * null.
     */
    public List<String> getMessageChain(Throwable th) {

        if (th == null) {
            return Collections.emptyList();
        }

        final List<String> result = new ArrayList<>();

        while (th != null) {
            result.add(th.getMessage());
            th = th.getCause();
        }

        return result;
    }

    /**
     * Returns null for a null throwable; otherwise it delegates to the array overload.
     */
    public List<String> getStackTrace(Throwable th) {
        return th != null ? getStackTrace(th.getStackTrace()) : null;
    }

    /**
     * Keeps only frames whose class name contains "com.syratec". Returns null for a null or empty
     * array, but an empty list when no frame matches.
     */
    public List<String> getStackTrace(StackTraceElement[] sta) {

        if (sta == null || sta.length == 0) {
            return null;
        }

        final List<String> staList = new ArrayList<>();

        // Frames are kept in array order, so the most recent call stays first.
        for (final StackTraceElement ste : sta) {

            if (ste == null) {
                continue;
            }

            final String className = ste.getClassName();

            if (!className.contains("com.syratec")) {
                continue;
            }

            staList.add(toString(ste));
        }

        return staList;
    }

    private String toString(StackTraceElement ste) {

        if (ste == null) {
            return "";
        }

        final StringBuilder buf = new StringBuilder();

        if (ste.getFileName() != null && ste.getFileName().lastIndexOf(".") > 0) {
            buf.append(ste.getFileName().substring(0, ste.getFileName().lastIndexOf(".")));
        }

        buf.append(ste.getMethodName()).append(":").append(ste.getLineNumber());

        return buf.toString();
    }

    public String getExceptionCategory(Throwable rootCause) {

        if (rootCause == null) {
            return ExceptionCategory.Other.toString();
        }

        // The lookup matches exact class names only, so subclasses of listed classes reach the
        // instanceof checks below. For example, java.io.FileNotFoundException is not listed but is
        // an IOException, so it gives Network, and IllegalStateException gives Runtime.
        final ExceptionCategory cat = categoryMap.get(rootCause.getClass().getName());

        if (cat != null) {
            return cat.toString();
        }

        if (rootCause instanceof IOException) {
            return ExceptionCategory.Network.toString();
        }

        if (rootCause instanceof RuntimeException) {
            return ExceptionCategory.Runtime.toString();
        }

        // Reached by checked exceptions that are not listed and are not IOExceptions, and by
        // Errors.
        return ExceptionCategory.Other.toString();
    }

    /**
     * Follows getCause until it returns null; a throwable without a cause is returned as is.
     */
    public Throwable getRootCause(Throwable th) {

        Throwable rootCause = th;

        while (rootCause.getCause() != null) {
            rootCause = rootCause.getCause();
        }

        return rootCause;
    }

    @Override
    public String toString() {

        final StringBuilder buf = new StringBuilder("ExceptionLog: ");

        buf.append(" timestamp: ").append(timestamp);
        buf.append(" level: ").append(level);
        buf.append(" category: ").append(category);
        buf.append(" message: ").append(message);
        buf.append(" messageChain: ").append(messageChain);
        buf.append(" logSource: ").append(logSource);
        buf.append(" stackTrace: ").append(stackTrace);
        buf.append(" context: ").append(context);

        return buf.toString();
    }

    public String toJSONString() {
        return toJSONString(false);
    }

    public String toJSONString(boolean prettyPrint) {

        // A new mapper is configured on every call, so calls share no serializer state.
        final ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.FAIL_ON_EMPTY_BEANS, false);
        // Drops context entries whose value is null. Null bean properties such as an unset
        // logSource are still written as null.
        mapper.configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);

        try {
            // Jackson finds properties through the public no-arg getters, so the overloads that
            // take a Throwable or an array are not serialized.
            return prettyPrint ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this) : mapper.writeValueAsString(this);
        } catch (IOException ex) {
            return toString();
        }
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getMessageChain() {
        return messageChain;
    }

    public void setMessageChain(List<String> messageChain) {
        this.messageChain = messageChain;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

    public Map<String, String> getContext() {
        return context;
    }

    public void setContext(Map<String, String> context) {
        this.context = context;
    }

    public String getLogSource() {
        return logSource;
    }

    public void setLogSource(String logSource) {
        this.logSource = logSource;
    }

    /**
     * Keys are fully qualified class names, compared exactly with the root cause's class name.
     * After static initialization the map cannot be modified.
     */
    public static final Map<String, ExceptionCategory> categoryMap;

    static {

        final Map<String, ExceptionCategory> map = new HashMap<>();

        add(map, ExceptionCategory.Config, new String[]{
            "org.springframework.context.NoSuchMessageException",
            "javax.naming.NamingException"});

        add(map, ExceptionCategory.Runtime, new String[]{
            "com.syratec.core.excp.F9RuntimeException",
            "java.lang.RuntimeException"});

        add(map, ExceptionCategory.Validation, new String[]{
            "com.syratec.cc.datatype.common.validator.exceptions.ValidateException",});

        add(map, ExceptionCategory.Aerospike, new String[]{
            "com.aerospike.client.AerospikeException"});

        add(map, ExceptionCategory.Spring, new String[]{
            "org.springframework.beans.BeansException",
            "org.springframework.core.NestedRuntimeException"});

        add(map, ExceptionCategory.Network, new String[]{
            "java.io.IOException"});

        add(map, ExceptionCategory.Database, new String[]{
            "java.sql.SQLException",
            "com.syratec.core.db.ISQLException"});

        add(map, ExceptionCategory.User, new String[]{
            "javax.naming.AuthenticationException",
            "org.springframework.security.core.userdetails.UsernameNotFoundException",
            "com.syratec.svc.base.validations.exceptions.InvalidActionException",
            "com.syratec.cc.interfaces.InvalidAccountException"});

        add(map, ExceptionCategory.UserTemporary, new String[]{
            "com.syratec.inf.interfaces.PwdExpairedException",
            "com.syratec.cc.interfaces.UserLockedOutException"});

        add(map, ExceptionCategory.Remote, new String[]{
            "java.rmi.RemoteException",
            "javax.ejb.FinderException",
            "com.syratec.inf.interfaces.InfException"});

        add(map, ExceptionCategory.CRMData, new String[]{
            "com.syratec.inf.interfaces.CRMFieldValueIncorrectException",
            "com.syratec.inf.interfaces.CRMRecordDuplicateException"});

        add(map, ExceptionCategory.Call, new String[]{
            "com.syratec.inf.interfaces.CallerDisconnectedException",
            "com.syratec.inf.interfaces.CallExpiredException"});

        add(map, ExceptionCategory.Throttle, new String[]{
            "com.syratec.core.throttle.ThrottleException"});

        add(map, ExceptionCategory.MessageBus, new String[]{
            "javax.jms.JMSException"});

        add(map, ExceptionCategory.NullPointer, new String[]{
            "java.lang.NullPointerException"});

        add(map, ExceptionCategory.Other, new String[]{
            "java.lang.Exception",
            "java.lang.Throwable"});

        categoryMap = Collections.unmodifiableMap(map);
    }

    /**
     * A repeated class name keeps the category of the later call. A null category or a null or
     * empty array adds nothing.
     */
    private static void add(Map<String, ExceptionCategory> map, ExceptionCategory cat, String[] excpClasses) {

        if (cat == null || excpClasses == null || excpClasses.length == 0) {
            return;
        }

        for (final String excpClass : excpClasses) {
            map.put(excpClass, cat);
        }
    }
}
