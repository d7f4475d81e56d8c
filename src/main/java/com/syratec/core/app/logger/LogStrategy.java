/*
 * Declares a package-level annotation kept only in source, used solely to carry a StrategyAutoLog
 * setting for this package.
 */
package com.syratec.core.app.logger;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * SOURCE retention drops the annotation after compilation, so only source-level processing can
 * read it.
 */
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(nonPublicMethods = AutoLogLevel.TRACE, publicMethods = AutoLogLevel.INFO, excludedParents = {Object.class}, voidExit = LogVoidExit.YES)
@interface LogStrategy {
}
