package com.syratec.core.status.interfaces;

import com.syratec.core.db.data.SourceType;
import com.syratec.core.status.data.ChannelStatuses;
import com.syratec.core.status.data.ServerStatus;

/**
 * Server status service contract, implemented both by the local status holder and by the REST facade that
 * forwards every call to a client.
 */
public interface IServerStatusService {

	String getStatus();

	ServerStatus getServerStatus();

	ChannelStatuses getChannelStatuses();

	void setAerospikeConnected(boolean connected);

	void setVCCRabbitMQConnected(boolean connected);

	void setSCCRabbitMQConnected(boolean connected);

	void setSCCMySQLConnected(Long tenantId, boolean connected, SourceType sourceType);

	void setSolrConnected(boolean connected);

	boolean isSCCRabbitMQConnected();

	boolean isVCCRabbitMQConnected();

	boolean isAerospikeConnected();

	boolean isSCCMySQLConnected(Long tenantId);

	boolean isSolrConnected();

	boolean isSCCRabbitMQQualifiedToConnect();

	boolean isVCCRabbitMQQualifiedToConnect();

	boolean isAerospikeQualifiedToConnect();

	boolean isSolrQualifiedToConnect();

}
