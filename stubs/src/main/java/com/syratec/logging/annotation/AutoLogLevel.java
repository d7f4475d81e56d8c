/*
 * Stand-in for the in-house logging library (com.syratec.logging): the level at which
 * methods of a class marked with StrategyAutoLog are logged.
 */
package com.syratec.logging.annotation;

public enum AutoLogLevel {
    NONE, TRACE, DEBUG, INFO
}
