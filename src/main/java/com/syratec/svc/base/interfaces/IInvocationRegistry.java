/*
 * Declares how binding lists are registered under a category, unregistered by service name, and
 * looked up by category and protocol.
 */
package com.syratec.svc.base.interfaces;

import com.syratec.svc.base.protocol.ProtocolEnum;

import java.util.List;

public interface IInvocationRegistry {

	void registerMember(String categoryName, List<IBinding> binding);
	
	void unRegisterMember(String serviceName);

	List<IBinding> getBindings(String categoryName, ProtocolEnum protocol);
}
