package com.syratec.svc.base.websocket.events;

/**
 * Event code constants. The protected constructor blocks direct instantiation but still allows
 * subclasses.
 */
public class CommonEvents {

    protected CommonEvents() {
    }

    /**
     * Some codes are int and some are long. Both compare fine by value, but only the int ones can
     * be used as switch case labels.
     */
    public static final int EVENT_LOGIN_STATE_UPDATED = 17;

    // Agent forced logout event
    public static final int EVENT_FORCED_LOGOUT = 28;

    // Notification about the upcoming site maintenance
    public static final int EVENT_MAINTENANCE_ANNOUNCED = 37;

    // cancelation of the site maintenance.
    public static final int EVENT_MAINTENANCE_CANCELED = 38;

    //notifies about start of maintenance
    public static final int EVENT_MAINTENANCE_STARTED = 70;

    //notifies that users in the domain can migrate now
    public static final long EVENT_DOMAIN_USERS_CAN_MIGRATE = 84;

    // switched to backup host
    public static final int EVENT_SWITCHED_TO_BACKUP_HOST = 71;
    // switched to main host
    public static final int EVENT_SWITCHED_TO_PRIMARY_HOST = 72;
    // maintenance completed
    public static final int EVENT_MAINTENANCE_COMPLETED = 73;

    /**
     * Server status codes start at 1000, above the event codes listed before them.
     */
    public static final long SERVER_UNAVAILABLE = 1000;
    public static final long SERVER_MAINTENANCE_SWITCHOVER_RELOGIN = 1001;
    public static final long SERVER_MAINTENANCE_SWITCHOVER_RELOGIN_FORCED = 1002;
    public static final long JMS_SERVER_UNAVAILABLE = 1003;

    public static final long FARM_EVENT = 1004;

    public static final long EVENT_GR_SWITCHOVER = 1005;

    public static final long PONG = 1202; //server responded to ping request

    public static final long CLIENT_LOG_LEVEL = 1030; //desired log level
    public static final long BROADCAST_EVENT = 1031;
}
