/*
 * Holds the settings for one queue and its exchange, read and written through plain getters and
 * setters that do no validation, so values such as a negative maxLength or any exchangeType string
 * are stored as given. Defaults come from the field initialisers: an empty exchange name, routing
 * key on, a topic exchange, not durable and a null user name, with zero, false or null for every
 * other field. clone builds a separate instance that callers can change without touching the
 * original, and toString renders the settings as one line for logging. No behaviour in this class
 * depends on any field's value.
 */
package com.syratec.svc.base.rabbitmq;

public class RabbitMQQueueConfiguration implements Cloneable {

    private String queueName;

    private String exchangeName = "";

    private boolean hasRoutingKey = true;

    private String exchangeType = "topic";

    private boolean durable = false;

    //every new message which will be published gets assigned a ttl
    private long timeToLive;

    //will delete queue if not used for this much time(can be zero)
    private long expires;

    //max number of messages queue can hold
    private int maxLength;

    private boolean personalListener = false;

    private boolean sccQueue;

    private String userName = null;

    private long orgId;

    private long sccTenantId;

    private String userId;

    /**
     * Separate from autoDeleteQueue below: the two flags are stored, copied and printed
     * independently, so setting one leaves the other unchanged.
     */
    private boolean autoQueueDelete;

    /**
     * Null until set; clone shares the same reference rather than copying the object.
     */
    private RabbitMQListenerType listenerType;

    private boolean nodeSpecific;

    private boolean useHostInQueue;

    private boolean autoDeleteQueue;

    private boolean enableMessageBroadcastingBetweenQueues;

    @Override
    public RabbitMQQueueConfiguration clone() {
        // Built with the constructor instead of super.clone, so the field initialisers run first
        // and every field is then overwritten explicitly. A field added to the class keeps its
        // initialiser default in the copy unless a line for it is added here. Strings and the
        // listener type are shared by reference, while primitives are copied by value.
        RabbitMQQueueConfiguration conf = new RabbitMQQueueConfiguration();

        conf.exchangeName = this.exchangeName;
        conf.queueName = this.queueName;
        conf.hasRoutingKey = this.hasRoutingKey;
        conf.exchangeType = this.exchangeType;
        conf.durable = this.durable;
        conf.timeToLive = this.timeToLive;
        conf.expires = this.expires;
        conf.maxLength = this.maxLength;
        conf.personalListener = this.personalListener;
        conf.sccQueue = this.sccQueue;
        conf.userName = this.userName;
        conf.orgId = this.orgId;
        conf.sccTenantId = this.sccTenantId;
        conf.userId = this.userId;
        conf.autoQueueDelete = this.autoQueueDelete;
        conf.listenerType = this.listenerType;
        conf.nodeSpecific = nodeSpecific;
        conf.useHostInQueue = useHostInQueue;
        conf.autoDeleteQueue = this.autoDeleteQueue;
        conf.enableMessageBroadcastingBetweenQueues = enableMessageBroadcastingBetweenQueues;

        return conf;
    }

    @Override
    public String toString() {
        // Covers every field except listenerType, each as a label and a value on one line; e.g. a
        // default instance begins "MQConfig exchangeName:  queueName: null exchangeType: topic
        // hasRoutingKey: true", with two spaces left by the empty exchange name.
        return "MQConfig"
                + " exchangeName: " + this.exchangeName
                + " queueName: " + this.queueName
                + " exchangeType: " + this.exchangeType
                + " hasRoutingKey: " + this.hasRoutingKey
                + " timeToLive: " + this.timeToLive
                + " expires: " + this.expires
                + " maxLength: " + this.maxLength
                + " sccQueue: " + this.sccQueue
                + " durable: " + this.durable
                + " personalListener: " + this.personalListener
                + " sccTenantId: " + this.sccTenantId
                + " userId: " + this.userId
                + " autoQueueDelete: " + this.autoQueueDelete
                + " userName: " + this.userName
                + " orgId: " +this.orgId
                + " nodeSpecific: " + this.nodeSpecific
                + " useHostInQueue: " + this.useHostInQueue
                + " autoDeleteQueue: " + this.autoDeleteQueue
                + " enableMessageBroadcastingBetweenQueues: " + this.enableMessageBroadcastingBetweenQueues;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public void setExchangeName(String exchangeName) {
        this.exchangeName = exchangeName;
    }

    public boolean isHasRoutingKey() {
        return hasRoutingKey;
    }

    public void setHasRoutingKey(boolean hasRoutingKey) {
        this.hasRoutingKey = hasRoutingKey;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    /**
     * Accepts any string, null included; the "topic" default is simply overwritten.
     */
    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public boolean isDurable() {
        return durable;
    }

    public void setDurable(boolean durable) {
        this.durable = durable;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    /**
     * Stores the long exactly as passed, including zero or negative values.
     */
    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public int getMaxLength() {
        return maxLength;
    }

    /**
     * An int, unlike the long timeToLive and expires; it defaults to zero.
     */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isPersonalListener() {
        return personalListener;
    }

    public void setPersonalListener(boolean personalListener) {
        this.personalListener = personalListener;
    }

    public boolean isSccQueue() {
        return sccQueue;
    }

    public void setSccQueue(boolean sccQueue) {
        this.sccQueue = sccQueue;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getSccTenantId() {
        return sccTenantId;
    }

    public void setSccTenantId(long sccTenantId) {
        this.sccTenantId = sccTenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isAutoQueueDelete() {
        return autoQueueDelete;
    }

    public void setAutoQueueDelete(boolean autoQueueDelete) {
        this.autoQueueDelete = autoQueueDelete;
    }

    public RabbitMQListenerType getListenerType() {
        return listenerType;
    }

    public void setListenerType(RabbitMQListenerType listenerType) {
        this.listenerType = listenerType;
    }

    public boolean isNodeSpecific() {
        return nodeSpecific;
    }

    public void setNodeSpecific(boolean nodeSpecific) {
        this.nodeSpecific = nodeSpecific;
    }

    public boolean isUseHostInQueue() {
        return useHostInQueue;
    }

    public void setUseHostInQueue(boolean useHostInQueue) {
        this.useHostInQueue = useHostInQueue;
    }

    public boolean isAutoDeleteQueue() {
        return autoDeleteQueue;
    }

    /**
     * Touches only autoDeleteQueue; autoQueueDelete keeps whatever value it had.
     */
    public void setAutoDeleteQueue(boolean autoDeleteQueue) {
        this.autoDeleteQueue = autoDeleteQueue;
    }

    public boolean isEnableMessageBroadcastingBetweenQueues() {
        return enableMessageBroadcastingBetweenQueues;
    }

    /**
     * Like every setter here, this only stores the flag, which clone and toString then carry
     * along.
     */
    public void setEnableMessageBroadcastingBetweenQueues(boolean enableMessageBroadcastingBetweenQueues) {
        this.enableMessageBroadcastingBetweenQueues = enableMessageBroadcastingBetweenQueues;
    }
}
