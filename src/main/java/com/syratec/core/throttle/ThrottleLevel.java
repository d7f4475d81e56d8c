package com.syratec.core.throttle;

/**
 * Ordinals follow declaration order, so inserting a constant shifts later ones.
 */
public enum ThrottleLevel {
   
	ORG,
	USER,
	//general service policies
	SERVICE,
	//service operation policies
	SERVICE_OPERATION,
	
	//Global policies
	GLOBAL,
	
	SERVICE_OPERATION_ORG,
	SERVICE_OPERATION_ORG_USER
	
}
