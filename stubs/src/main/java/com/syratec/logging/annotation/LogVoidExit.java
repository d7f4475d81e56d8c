/*
 * Stand-in for the in-house logging library (com.syratec.logging): whether the exit of a void
 * method is logged under StrategyAutoLog.
 */
package com.syratec.logging.annotation;

public enum LogVoidExit {
    YES
}
