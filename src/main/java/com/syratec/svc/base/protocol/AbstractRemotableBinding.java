/*
 * Abstract subclass that adds no state or behavior to AbstractBinding.
 */
package com.syratec.svc.base.protocol;

public abstract class AbstractRemotableBinding extends AbstractBinding
{
	public AbstractRemotableBinding()
	{
		super();
	}
}
