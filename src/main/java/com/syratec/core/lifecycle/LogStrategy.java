/*
 * Package-level marker that sets the automatic logging levels: INFO for public methods and DEBUG
 * for non-public ones, with void exits logged and Object's methods excluded.
 */
package com.syratec.core.lifecycle;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source retention keeps it out of class files, so only compile-time processing can read it.
 */
@Target({ElementType.PACKAGE})
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(
	publicMethods = AutoLogLevel.INFO,
	nonPublicMethods = AutoLogLevel.DEBUG,
	voidExit = LogVoidExit.YES,
    excludedParents = {Object.class})
@interface LogStrategy
{}
