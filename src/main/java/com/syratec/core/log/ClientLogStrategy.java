package com.syratec.core.log;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *         Log strategy for client code
 */
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(publicMethods = AutoLogLevel.TRACE,
        nonPublicMethods = AutoLogLevel.NONE,
        voidExit = LogVoidExit.YES,
        excludedParents = Object.class)
public @interface ClientLogStrategy {
}
