/*
 * Around advice for methods annotated with TracePerformance. If the stat service has the
 * annotation's metric enabled, the call is timed with System.nanoTime and reported with the logger
 * context value and whether it threw. Otherwise the call simply proceeds. In both paths the logger
 * context entry named by the metric is cleared afterwards.
 */
package com.syratec.core.stat;

import com.syratec.core.app.logger.LoggerContextInjector;
import com.syratec.core.stat.interfaces.IStatService;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class TracePerformanceAspect {

    private static Logger logger = Logger.getLogger(TracePerformanceAspect.class);

    private IStatService statService;

    @Around("@annotation(tracePerformance)")
    public Object trace(ProceedingJoinPoint invocation, TracePerformance tracePerformance) throws Throwable {
        // An empty metric name, a missing service or a disabled metric all skip timing.
        if (tracePerformance == null || tracePerformance.value().isEmpty() || statService == null || !statService.isStatEnabledForMetric(tracePerformance.value())) {
            try {
                return invocation.proceed();
            } finally {
                LoggerContextInjector.setLogContext(tracePerformance.value(), null);
            }
        }

        long start = System.nanoTime();
        boolean invocationError = false;

        try {
            return invocation.proceed();
        } catch (Throwable t) {
            invocationError = true;
            throw t;
        } finally {
            // This runs in finally, so calls that throw are still recorded, with invocationError
            // set.
            statService.addStat(tracePerformance.value(),
                                LoggerContextInjector.getLogContextValue(tracePerformance.value()),
                                invocationError,
                                start,
                                System.nanoTime() - start
            );
            // Cleared only after addStat, which reads this context value first.
            LoggerContextInjector.setLogContext(tracePerformance.value(), null);
        }
    }

    @Resource(name = "statServiceImpl")
    public void setStatService(IStatService statService) {
        this.statService = statService;
    }
}
