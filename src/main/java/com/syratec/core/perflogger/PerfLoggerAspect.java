/*
 * Around advice that times every public method of classes annotated with PerformanceLogger and
 * logs an ET line when a call takes at least a threshold. Each call reads the global
 * perflogger.enabled property through EntityUtil. It then resolves threshold and includeCaller for
 * the declaring class: a tiered property wins, then the annotation value, then the built-in
 * default. The method runs inside a StopWatch in try/finally, so slow calls are logged even when
 * they throw. entityUtil must be injected through the setter before any advised call.
 */
package com.syratec.core.perflogger;

import com.syratec.core.db.EntityUtil;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;

import java.lang.reflect.Method;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.util.StopWatch;

/**
 * according to annotation @PerformanceLogger will log public methods of the annotated class to log
 * file if method execution time is at least the threshold defined in annotation attribute
 * thresholdMillis, default value for this parameter - 10000 msec.
 * for example:
 * @PerformanceLogger(thresholdMillis = 200) public class SomeServiceImpl{...
 * }
 *
 * setting properties:
 *
 * perflogger.enabled = true turns the log on and off
 *
 * per java file:
 * perflogger.{packageName.className}.thresholdMillis defines how slow method in File packageName/className can work before logging it
 * perflogger.{packageName.className}.includeCaller set to true will log the caller of the method if available
 *
 */
@Aspect
public class PerfLoggerAspect {

    private EntityUtil entityUtil;

    private static final ILogger logger = Log4jLogger.build("freedom.perf." + PerfLoggerAspect.class.getSimpleName());

    public static final String PERFLOGGER_PROPERTY_PREFIX = "perflogger";
    private static final String PERFLOGGER_ENABLED_PROPNAME = "enabled";
    private static final String PERFLOGGER_THRESHOLD_PROPNAME = "thresholdMillis";
    private static final String PERFLOGGER_INCLUDE_CALLER_PROPNAME = "includeCaller";
    private static final String PERFLOGGER_ENABLED_GLOBAL_PROPERTY = PERFLOGGER_PROPERTY_PREFIX + "." + PERFLOGGER_ENABLED_PROPNAME;
    private static final long DEFAULT_SLOW_OPERATION_THRESHOLD_MILLIS = 10000;
    private static final boolean DEFAULT_INCLUDE_CALLER = false;

    @Around("execution(public * *(..)) && within(@com.syratec.core.perflogger.PerformanceLogger *)")

        public Object trace(ProceedingJoinPoint invocation) throws Throwable {
        logger.debug("entering class level trace joinpoint");
        MethodSignature signature = (MethodSignature) invocation.getSignature();
        Method method = signature.getMethod();
        Class<?> declaringClass = method.getDeclaringClass();
        String packageClassName = declaringClass.getName();

        // A missing value, or anything other than true (case-insensitive), parses to false, and
        // the method then runs untimed.
        String isEnabledString = entityUtil.getProperty(PERFLOGGER_ENABLED_GLOBAL_PROPERTY);
        boolean isEnabled = Boolean.parseBoolean(isEnabledString);
        if (!isEnabled) {
            logger.debug("perflogger is turned off");
            return invocation.proceed();
        }

        String methodName = signature.getName();
        // The annotation is looked up on the runtime target class, where @Inherited lets a
        // subclass of an annotated class find it. The property keys below use the declaring class
        // name instead.
        PerformanceLogger performanceLogger = invocation.getTarget().getClass().getAnnotation(PerformanceLogger.class);
        if (performanceLogger == null) {
            logger.error("perflogger annotation lookup failed in for class {}.  Not logging this " +
                    "class.", declaringClass.getName());
            return invocation.proceed();
        }

        //check if there is a class-specific threshold, if not use the annotation default, else the framework default.
        long loggingThreshold = DEFAULT_SLOW_OPERATION_THRESHOLD_MILLIS; //default
        // Example: annotation thresholdMillis = 200 with no property gives 200; a property value
        // of 500 gives 500; annotation 0 with no property gives 10000. A non-numeric property
        // makes parseLong throw before the method is invoked.
        String loggingThresholdString = entityUtil.getTieredProperty(PERFLOGGER_PROPERTY_PREFIX + "." + packageClassName + "." + PERFLOGGER_THRESHOLD_PROPNAME);
        if (loggingThresholdString != null) {
            loggingThreshold = Long.parseLong(loggingThresholdString);
        } else if (performanceLogger.thresholdMillis() > 0) {
            loggingThreshold = performanceLogger.thresholdMillis();
        }
        logger.debug("setting threshold to {}", loggingThreshold);

        //check if there is a class-specific includeCaller config, if not use the annotation default, else the framework default.
        boolean includeCaller = DEFAULT_INCLUDE_CALLER;
        // Same precedence as the threshold, so a property set to false overrides includeCaller =
        // true on the annotation.
        String includeCallerString = entityUtil.getTieredProperty(PERFLOGGER_PROPERTY_PREFIX + "." + packageClassName + "." + PERFLOGGER_INCLUDE_CALLER_PROPNAME);
        if (includeCallerString != null) {
            includeCaller = Boolean.parseBoolean(includeCallerString);
        } else if (performanceLogger.includeCaller()) {
            includeCaller = true;
        }
        logger.debug("setting includeCaller to {}", includeCaller);

        // Every occurrence of the prefix is shortened, so com.syratec.core.db.Dao becomes
        // c.f.core.db.Dao.
        String shortClassName = declaringClass.getName().replace("com.syratec.", "c.f.");
        String fullMethodName = shortClassName + "." + methodName;
        // Arguments are joined using their toString, with null printed as null, giving for example
        // find(42, abc).
        if (performanceLogger.includeParams()) {
            Object[] args = invocation.getArgs();
            StringBuilder argString = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    argString.append(", ");
                }
                argString.append(args[i]);
            }
            fullMethodName = shortClassName + '.' + methodName + '(' + argString + ')';
        }
        StopWatch stopWatchDB = new StopWatch(fullMethodName);
        stopWatchDB.start(fullMethodName);
        try {
            return invocation.proceed();
        } finally {
            stopWatchDB.stop();
            // The comparison is inclusive, so a 200 ms call against a 200 ms threshold is logged,
            // for example as ET: 200 c.f.core.db.Dao.find.
            if (stopWatchDB.getTotalTimeMillis() >= loggingThreshold) {
                String calledBy = "";
                if (includeCaller) {
                    String caller = getCaller(declaringClass.getName());
                    calledBy = " is called by " + caller;
                }
                logger.info("ET: {} {}{}", stopWatchDB.getTotalTimeMillis(), stopWatchDB.getLastTaskName(), calledBy);
            }

        }
    }

    /**
     * Walks a freshly captured stack from the innermost frame. It returns the first com.syratec
     * frame that belongs neither to this aspect nor to a class whose name contains the advised
     * class name, formatted like com.syratec.web.Ctl.load (line: 57). The last frame is never
     * examined. When nothing matches it returns null, which the ET line prints as is called by
     * null.
     */
    private String getCaller(String className) {
        StackTraceElement[] stackTraceElements = (new Exception()).getStackTrace();
        for (int i = 0; i < stackTraceElements.length - 1; i++) {
            StringBuilder fullMethod = new StringBuilder();
            if (stackTraceElements[i].getClassName().startsWith("com.syratec") &&
                    !stackTraceElements[i].getClassName().contains("PerfLoggerAspect") &&
                    !stackTraceElements[i].getClassName().contains(className)) {
                fullMethod.append(stackTraceElements[i].getClassName())
                        .append(".")
                        .append(stackTraceElements[i].getMethodName())
                        .append(" (line: ")
                        .append(stackTraceElements[i].getLineNumber())
                        .append(")");
                return fullMethod.toString();
            }
        }
        return null;
    }

    @Resource(name = "entityUtil")
    public void setEntityUtil(EntityUtil entityUtil) {
        this.entityUtil = entityUtil;
    }
}
