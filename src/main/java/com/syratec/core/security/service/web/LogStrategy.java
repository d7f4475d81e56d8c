package com.syratec.core.security.service.web;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Strategy annotation enabling trace level method logging for this package
 */
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(
        publicMethods = AutoLogLevel.TRACE,
        nonPublicMethods = AutoLogLevel.TRACE,
        voidExit = LogVoidExit.YES,
        excludedParents = Object.class
)
@interface LogStrategy {
}
