/*
 * Holds one service's metadata for code generation: names, package, REST definition, messaging
 * options, its operations and the imports the generated code needs. Operations sit in a hash set
 * keyed by OperationDefinition equality. addOperationDefinition returns whichever instance ends up
 * stored, so callers should go on filling in the returned object. Imports go into a sorted set, so
 * duplicates disappear and iteration is alphabetical.
 */
package com.syratec.svc.tools.codegen.data;

import com.syratec.svc.tools.codegen.CodegenUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public class ServiceDefinition {
	
	private String name;
    private boolean rabbitMQ;
    private String description;
    private RestDefinition restDefinition;
    
    private String simpleName;
    private String packageName;

    private Set<OperationDefinition> operationDefinitions = new HashSet<OperationDefinition>();

    private Set<String> importList = new TreeSet<String>();

	private boolean ownRmqRequestExchange;
	private long ttlForRequestQueue;
	private boolean enableMessageBroadcastingBetweenQueues;
	private boolean processWithoutSession = false;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RestDefinition getRestDefinition() {
        return restDefinition;
    }

    public void setRestDefinition(RestDefinition restDefinition) {
        this.restDefinition = restDefinition;
    }

    public Set<OperationDefinition> getOperationDefinitions() {
        return operationDefinitions;
    }

    public void setOperationDefinitions(Set<OperationDefinition> operationDefinitions) {
        this.operationDefinitions = operationDefinitions;
    }

    /**
     * If an equal operation is already stored, that existing instance is returned and def is
     * discarded. The lookup finds it, because add reports false only when an equal element is
     * present.
     */
    public OperationDefinition addOperationDefinition(OperationDefinition def) {
        if (operationDefinitions.add(def)) {
            return def;
        } else {
            return operationDefinitions.stream().filter(od -> od.equals(def)).findFirst().get();
        }
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Set<String> getImportList() {
        return importList;
    }

    public void setImportList(Set<String> importList) {
        this.importList = importList;
    }

    public void addImport(String impor) {
        importList.add(impor);
    }

	public boolean isRabbitMQ() {
		return rabbitMQ;
	}

	public void setRabbitMQ(boolean rabbitMQ) {
		this.rabbitMQ = rabbitMQ;
	}
	
	/**
	 * True if at least one operation is org-specific; an empty set gives false.
	 */
	public boolean hasOrgSpecificOperations() {
		return operationDefinitions.stream().filter(o -> o.isOrgSpecific()).findAny().isPresent(); 
	}

	public boolean isProcessWithoutSession() {
		return processWithoutSession;
	}

	public void setProcessWithoutSession(boolean processWithoutSession) {
		this.processWithoutSession = processWithoutSession;
	}

	//=====================================================================// CUSTOM GETTERS // =====================================================================
	/**
	 * Get name for Statistics layer.
	 * Split off leading 'I' if any - ISecurityService -> securityService
	 */
	public String getStatName() {
		// A null simpleName gives null. An empty name, or just "I", reaches getFirstCharSmall as
		// an empty string and throws StringIndexOutOfBoundsException. A name without the prefix
		// only has its first letter lowered: "AuditService" becomes "auditService".
		if (simpleName == null) return null;
		String statName = simpleName.indexOf('I') == 0 ? simpleName.substring(1) : simpleName;
		return CodegenUtils.getFirstCharSmall(statName);
	}
	
	public boolean isOwnRmqRequestExchange() {
		return ownRmqRequestExchange;
	}

	public void setOwnRmqRequestExchange(boolean ownRmqRequestExchange) {
		this.ownRmqRequestExchange = ownRmqRequestExchange;
	}

	public long getTtlForRequestQueue() {
		return ttlForRequestQueue;
	}

	public void setTtlForRequestQueue(long ttlForRequestQueue) {
		this.ttlForRequestQueue = ttlForRequestQueue;
	}

	public boolean isEnableMessageBroadcastingBetweenQueues() {
		return enableMessageBroadcastingBetweenQueues;
	}

	public void setEnableMessageBroadcastingBetweenQueues(boolean enableMessageBroadcastingBetweenQueues) {
		this.enableMessageBroadcastingBetweenQueues = enableMessageBroadcastingBetweenQueues;
	}

}
