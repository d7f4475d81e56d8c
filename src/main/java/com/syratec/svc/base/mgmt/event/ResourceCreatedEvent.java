/*
 * Event with action "create" for one resource id; the no-argument form relies on Event's defaults.
 */
package com.syratec.svc.base.mgmt.event;

public class ResourceCreatedEvent extends Event
{
	public ResourceCreatedEvent()
	{
		
	}
	
	public ResourceCreatedEvent(String resource, String resourceId)
	{
		super(resource, "create", resourceId);
	}
}
