package com.syratec.svc.base.rabbitmq;

import com.syratec.core.app.Session;
import com.syratec.core.excp.F9RuntimeException;
import com.syratec.core.lifecycle.AppUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Naming helpers for queues and routing keys.
 */
public class RabbitMQUtils {
    private static final org.apache.logging.log4j.Logger logger = LogManager.getLogger(RabbitMQUtils.class.getName());
    private final String five9_host = null;
    /**
     * These fields are static, so every instance shares the first host name resolved.
     */
    static String localHostRouteKey = null;
    static String localHostName = null;

    public String getRequestQueueName(Class<?> serviceInterface){
        // For example, interface OrderService gives "OrderServiceQ".
        return serviceInterface.getSimpleName() + "Q";
    }

    /**
     * The container instance id is preferred and returned unchanged; any failure to get it is
     * ignored. Otherwise the local host name is used with dots replaced, for example
     * "web01.dc.local" becomes "web01_dc_local". An unresolvable host throws code 1.
     */
    public static String getLocalHostName(){
        logger.entry("getLocalHostName");

        if(localHostName != null) {
            return logger.isTraceEnabled() ? logger.exit(localHostName) : localHostName;
        }else{
            /* try to get the instanceId from the container and if not there, use the host name
             */
            try {
                localHostName = AppUtil.getInstanceId();
                if(localHostName != null){
                    return logger.exit(localHostName);
                }
            }catch (Exception e){
                // do nothing just resolve to hostName
            }

            String hostName = null;
            try {
                InetAddress inetAddr = InetAddress.getLocalHost();
                hostName = inetAddr.getHostName();
            } catch (UnknownHostException e) {
                throw new F9RuntimeException(1L, "Host name cannot be resolved for the server.");
            }

            // dots are not allowed in RMQ literal tags
            localHostName = hostName.replace(".", "_");
        }

        return logger.isTraceEnabled() ? logger.exit(localHostName) : localHostName;
    }

    /**
     * select a route key for a particular session.  if no session, user or core host
     * is found, return an empty route
     *
     * @param session rabbitmq request context
     *
     * @return hostId
     */

    public String getUsersRoute(Session session) {
        logger.entry("getUsersRoute");

        boolean trace = logger.isTraceEnabled();

        if (session == null || session.getUser() == null) {
            if(trace)  {
                logger.trace("No valid session or User returning empty routeKey");
            }
            return logger.isTraceEnabled() ? logger.exit("") : "";
        }

        // Dots become underscores here too, for example "core.1" becomes "core_1".
        String hostId = session.getUser().getCoreHost();

        if (hostId != null) {
            if(trace)  {
                logger.trace("Returning routeKey based on session core host");
            }
            return logger.isTraceEnabled() ? logger.exit(hostId.replace(".", "_")) : hostId.replace(".", "_");
        }
        if(trace)  {
            logger.trace("No valid core host in session, Returning empty routeKey");
        }
        return logger.isTraceEnabled() ? logger.exit("") : "";

    }

}
