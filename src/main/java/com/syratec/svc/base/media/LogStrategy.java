package com.syratec.svc.base.media;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is used in {@code package-info.java} files to define logging strategy for all classes in the package.
 * Specifically, this will enable {@code auto logging} for public methods, excluding {@code Object} methods.
 *
 */
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(publicMethods = AutoLogLevel.INFO, nonPublicMethods = AutoLogLevel.TRACE, voidExit = LogVoidExit.YES, excludedParents = Object.class)
@interface LogStrategy {
}
