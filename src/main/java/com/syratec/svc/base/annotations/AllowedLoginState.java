package com.syratec.svc.base.annotations;

import com.syratec.core.agentstate.LoginState;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * LoginStates allowed for method execution.
 * 
 * If state is not set any login state is allowed. If state is set at least one
 * provided is required. If any paramater set any login state in the ashureLogin
 * payload is allowed.
 * 
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.METHOD, ElementType.TYPE } )
@Inherited
@Documented
public @interface AllowedLoginState
{
   /**
    * Allowed login states.
    */
   public LoginState [] state() default {};

   /**
    * Login state is any allowed.
    */
   public boolean any() default false;

   /**
    * Is rmi session relevant or not.
    * 
    * If rmi session does not exists one is created
    */
   public boolean rmiSession() default false;
}
