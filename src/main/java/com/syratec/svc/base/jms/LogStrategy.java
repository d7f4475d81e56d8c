package com.syratec.svc.base.jms;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Auto-logging strategy for this package: public methods log at INFO, non-public methods at TRACE.
 */

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(
		nonPublicMethods = AutoLogLevel.TRACE, 
		publicMethods = AutoLogLevel.INFO, 
		voidExit=LogVoidExit.YES, 
		excludedParents = Object.class
	)
@interface LogStrategy {
}
