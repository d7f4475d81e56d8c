/*
 * Package-level annotation that configures automatic logging: public methods at debug, non-public
 * methods at trace, void exits logged, and Object's methods excluded. Source retention drops it
 * from class files.
 */
package com.syratec.svc.base.websocket;

import com.syratec.logging.annotation.AutoLogLevel;
import com.syratec.logging.annotation.LogVoidExit;
import com.syratec.logging.annotation.StrategyAutoLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@StrategyAutoLog(publicMethods = AutoLogLevel.DEBUG, nonPublicMethods = AutoLogLevel.TRACE, voidExit = LogVoidExit.YES, excludedParents = Object.class)
@Target(ElementType.PACKAGE)
@Retention(RetentionPolicy.SOURCE)
@interface LogStrategy {
   }
