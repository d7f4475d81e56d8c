package com.syratec.svc.base.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Apply to producer class that implement RMQ protocol.
 * Marked for generation.
 * 
 * Methods mandatory flag set the parameter "mandatory" to rabbit publish
 * 
 */
@Inherited
@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention( RetentionPolicy.SOURCE )
public @interface RabbitMQ
{
   // Every flag defaults to false and the TTL to 0, so each behaviour must be switched on
   // explicitly. SOURCE retention means only compile-time processing can read these values.
   // @Inherited applies only to class annotations, so a setting placed on a method does not carry
   // over to overriding methods in subclasses.
   public abstract boolean mandatory() default false;

   /**
    * Binding derived from scc id
    */
   public abstract boolean orgSpecific() default false;

   /**
    * Send = binding
    */
   public abstract boolean oneWay() default false;

   /**
    * Producer Exchange Last Param
    */
   public abstract boolean exchangeLastParam() default false;

   /**
    * Consumer will be used only when RMQ is enabled
    */
   public abstract boolean onlyRMQ() default false;

   /**
    * Consumer will process request in case when user session do not exist in
    * concurrent storage. For instance will process user logout event when user
    * session do not exist in concurrent storage.
    */
   public abstract boolean processWithoutSession() default false;

   /**
    * In case true, generate exchange named like service to send notifications.
    * Also need to add new car with SEND_DIRECT_NOTIFICIATIONS.
    */
   public abstract boolean ownRmqRequestExchange() default false;
   
   /**
    * TTL for messages inside service's request & response queues,
    * if 0, do not override bus configuration
    */
   public abstract long messageTtlForRequestQueue() default 0L;
   
   /**
    * Flag on whether the service should support the "Bus" pattern - i.e. listen and react if and when
    * other components send it messages. Other services that want to send messages to the yet unknown components,
    * should use the "bus exchange." Turns to true - populates the service code with one more exchange an two more
    * queues: persistent and transient.
    */
   public abstract boolean enableMessageBroadcastingBetweenQueues() default false;
   
   /**
    * A quick primitive mechanism for allowing the service to atleast know and inspect the particular errors that occur
    * while trying to route its messages to other services.
    */
   public abstract boolean handleUnroutableMsg() default false;
}
