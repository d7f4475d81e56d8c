package com.syratec.svc.base.websocket;

import com.syratec.core.app.Session;
import com.syratec.core.app.SessionHolder;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.logging.ILogger;
import com.syratec.logging.Log4jLogger;
import com.syratec.svc.base.context.EventContext;
import com.syratec.svc.common.UserRole;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.validation.constraints.NotNull;

/**
 * Publish specified event to the client
 */
public class EventPublisher {

   private static final ILogger LOG = Log4jLogger.build(EventPublisher.class);

   @Resource private IWebSocketBridge webSocketBridge;

   public EventPublisher() {
   }

   /**
    * Sends the event as a personal event once for each UserRole the current user holds. Without a
    * current session nothing is sent and only a warning is logged.
    */
   public void sendClientEventForAllRoles(long eventId, String eventReason, Object event) {
      LOG.debug("sendClientEventForAllRoles(eventId='<>', eventReason='<>', event='<>')", eventId, eventReason, event);
      Session session = SessionHolder.getSession();
      if (session == null) {
         LOG.warn("No User session to sendClientEventForAllRoles eventId:" + eventId + " event:" + event);
         
         LOG.debugExit("sendClientEventForAllRoles returns", null);
         return;
      }

      // Roles are tried in UserRole declaration order. An exception for one role is logged and the
      // remaining roles are still sent.
      Arrays.stream(UserRole.values()).filter(userRole -> session.getUser() != null && session.getUser().hasRole(userRole)).forEach(userRole -> {
         try {
            sendClientEvent(userRole.name(), eventId, eventReason, event);
         } catch (Exception e) {
            LOG.catching(e);
         }
      });

      LOG.debugExit("sendClientEventForAllRoles returns", null);
   }

   /**
    * Send an event to a specific user. Event will be sent to all user connections with that userId based on current
    * session
    */
   public void sendClientEvent(UserRole userRole, long eventId, @NotNull String eventReason, Object event) {
      LOG.debug("sendClientEvent(userRole='<>', eventId='<>', eventReason='<>', event='<>')", userRole, eventId, eventReason, event);
      
      // Same as the string-role form, with no custom context and no message id.
      sendClientEvent(userRole.name(), eventId, eventReason, event, null);
      
      LOG.debugExit("sendClientEvent returns", null);
   }

   public void sendClientEvent(String userRole, long eventId, @NotNull String eventReason, Object event) {
      sendClientEvent(userRole, eventId, eventReason, event, null);
   }

   public void sendClientEvent(String userRole, long eventId, @NotNull String eventReason, Object event,
         Map<String, Object> customContext) {
      sendClientEvent(userRole, eventId, eventReason, event, customContext, null);
   }

   /**
    * Personal sends need both a current session and a user on it. If the user is null, nothing is
    * published and nothing is logged. isStatistic routes to publishStat, which takes no role
    * argument. Otherwise the role picks the target.
    */
   public void sendClientEvent(String userRole, long eventId, @NotNull String eventReason, Object event,
         Map<String, Object> customContext, String messageId, boolean isStatistic) {
      LOG.debug("sendClientEvent(userRole='<>', eventId='<>', eventReason='<>', event='<>', customContext='<>', messageId='<>', isStatistic='<>')",
            userRole, eventId, eventReason, event, customContext, messageId, isStatistic);
      
      Session session = SessionHolder.getSession();
      if (session == null) {
         LOG.warn("No User session to sendClientEvent eventId:" + eventId + " event:" + event);
         
         LOG.debugExit("sendClientEvent returns", null);
         return;
      }

      UserPrincipal user = session.getUser();
      if (user != null) {
         // The numeric id travels as decimal text: 42 becomes "42".
         EventContext context = EventContext.createPersonal(String.valueOf(eventId), eventReason, userRole, user);
         context.setCustomContext(customContext);
         context.setMessageId(messageId);
         
         if (isStatistic) {
            webSocketBridge.publishStat(context, event);
         } else {
            publish(userRole, context, event);
         }

      }
      
      LOG.debugExit("sendClientEvent returns", null);
   }

   /**
    * Non-statistic variant. It shares the session and user checks above.
    */
   public void sendClientEvent(String userRole, long eventId, @NotNull String eventReason, Object event,
         Map<String, Object> customContext, String messageId) {
      LOG.debug("sendClientEvent(userRole='<>', eventId='<>', eventReason='<>', event='<>', customContext='<>', messageId='<>')",
            userRole, eventId, eventReason, event, customContext, messageId);
      
      sendClientEvent(userRole, eventId, eventReason, event, customContext, messageId, false);
      
      LOG.debugExit("sendClientEvent returns", null);
   }

   /**
    * Send a statistic event to a specific user. Event will be sent to all user connections with that userId based on
    * current session
    */
   public void sendClientStatEvent(String userRole, long eventId, @NotNull String eventReason, Object event,
         Map<String, Object> customContext, String messageId) {

      // Statistic variant. The role still goes into the context, but publishStat is not given it
      // separately.
      LOG.debug("sendClientStatEvent(userRole='<>', eventId='<>', eventReason='<>', event='<>', customContext='<>', messageId='<>')",
            userRole, eventId, eventReason, event, customContext, messageId);

      sendClientEvent(userRole, eventId, eventReason, event, customContext, messageId, true);

      LOG.debugExit("sendClientStatEvent returns", null);
   }

   /**
    * Send an event to all WebSocket clients in a specified org
    * 
    * @param userRole role of a users to send an event to
    * @param orgId organization to send an event to
    * @param eventId id of the event being sent
    * @param eventReason reason for the sending of the event
    * @param event event itself
    */
   public void sendBroadcastEvent(String userRole, long orgId, long eventId, @NotNull Object eventReason, Object event) {
      // Passes an empty map rather than null as the custom context.
      sendBroadcastEvent(userRole, orgId, eventId, eventReason, event, new HashMap<>());
   }

   /**
    * Send an event to all WebSocket clients in a specified org
    *
    * @param userRole role of a users to send an event to
    * @param orgId organization to send an event to
    * @param eventId id of the event being sent
    * @param eventReason reason for the sending of the event
    * @param event event itself
    * @param customContext custom context
    */
   public void sendBroadcastEvent(String userRole, long orgId, long eventId, @NotNull Object eventReason, Object event,
         Map<String, Object> customContext) {
      // No explicit message id; null is passed on.
      sendBroadcastEvent(userRole, orgId, eventId, eventReason, event, customContext, null);
   }

   /**
    * Send a stat event to all WebSocket clients in a specified org
    */
   public void sendBroadcastStatEvent(long orgId, long eventId, @NotNull String eventReason, Object event,
         Map<String, Object> customContext, String messageId) {

      // Stat broadcasts always target the SUPERVISOR role; no role parameter exists here.
      EventContext context = EventContext.createBroadcast(String.valueOf(eventId), eventReason,
            UserRole.SUPERVISOR.name(), orgId);
      context.setCustomContext(customContext);
      context.setMessageId(messageId);

      webSocketBridge.publishStat(context, event);
   }

   /**
    * Send an event with explicit messageId to all WebSocket clients in a specified org
    */
   public void sendBroadcastEvent(String userRole, long orgId, long eventId, @NotNull Object eventReason, Object event,
         Map<String, Object> customContext, String messageId) {
      LOG.debug(
            "sendBroadcastEvent(userRole='<>', orgId='<>', eventId='<>', eventReason='<>', event='<>', customContext='<>', messageId='<>')",
            userRole, orgId, eventId, eventReason, event, customContext, messageId);
      
      // eventReason may be any object. String.valueOf turns it into text, so a null reason becomes
      // the string "null".
      EventContext context = EventContext.createBroadcast(String.valueOf(eventId), String.valueOf(eventReason),
            userRole, orgId);
      context.setCustomContext(customContext);
      context.setMessageId(messageId);

      publish(userRole, context, event);
      
      LOG.debugExit("sendBroadcastEvent returns", null);
   }

   /**
    * Broadcast with no org id, custom context or message id. The reason is left null.
    */
   public void sendBroadcastEvent(String userRole, long eventId, Object event) {
      LOG.debug("sendBroadcastEvent(userRole='<>', eventId='<>', event='<>')", userRole, eventId, event);
      
      EventContext context = EventContext.createBroadcast(String.valueOf(eventId), null, userRole);

      publish(userRole, context, event);
      
      LOG.debugExit("sendBroadcastEvent returns", null);
   }

   private void publish(String userRole, EventContext context, Object event) {
      LOG.trace("publish(userRole='<>', context='<>', event='<>')", userRole, context, event);
      
      webSocketBridge.publish(userRole, context, event);
      
      LOG.traceExit("publish returns", null);
   }
}
