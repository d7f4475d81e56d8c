/*
 * Binding that returns a service object set through setServiceImpl, or null until it is set.
 */
package com.syratec.svc.base.protocol;

public class LocalBinding extends AbstractBinding
{
	private Object serviceImpl;
	
	public LocalBinding()
	{
		super();
	}
	
	@Override
	public Object getServiceImpl()
	{
		return serviceImpl;
	}

	public void setServiceImpl(Object serviceImpl)
	{
		this.serviceImpl = serviceImpl;
	}
}
