/*
 * Base IBinding that stores a binding key, transport key, protocol and discoverability flag as
 * plain settable properties. Subclasses supply the rest of IBinding, as LocalBinding does with
 * getServiceImpl. Nothing is validated; unset values stay null or false.
 */
package com.syratec.svc.base.protocol;

import com.syratec.svc.base.interfaces.IBinding;

public abstract class AbstractBinding implements IBinding
{
	private String bindingKey;
	private boolean discoverable;
	private ProtocolEnum protocol;
	private String transportKey;

	public AbstractBinding()
	{
	}
	
	@Override
	public String getBindingKey()
	{
		return bindingKey;
	}

	public void setBindingKey(String bindingKey)
	{
		this.bindingKey = bindingKey;
	}

	@Override
	public boolean isDiscoverable()
	{
		return discoverable;
	}

	public void setDiscoverable(boolean discoverable)
	{
		this.discoverable = discoverable;
	}

	@Override
	public ProtocolEnum getProtocol()
	{
		return protocol;
	}

	public void setProtocol(ProtocolEnum protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String getTransportKey()
	{
		return transportKey;
	}

	public void setTransportKey(String transportKey)
	{
		this.transportKey = transportKey;
	}
}
