/*
 * Package annotation carrying StrategyAutoLog settings: trace-level logging for public and
 * non-public methods, logged void exits, Object excluded as a parent. SOURCE retention drops it
 * after compilation.
 */
package com.syratec.core.data.store;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@StrategyAutoLog(
        voidExit = LogVoidExit.YES,
        publicMethods = AutoLogLevel.TRACE,
        nonPublicMethods = AutoLogLevel.TRACE, 
        excludedParents = {Object.class})
@interface LogStrategy {

}
