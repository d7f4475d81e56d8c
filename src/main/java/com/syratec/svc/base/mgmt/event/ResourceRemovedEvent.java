/*
 * Event with action "delete" for one resource id; the no-argument form relies on Event's defaults.
 */
package com.syratec.svc.base.mgmt.event;

public class ResourceRemovedEvent extends Event
{
	public ResourceRemovedEvent()
	{
		
	}
	
	public ResourceRemovedEvent(String resource, String resourceId)
	{
		super(resource, "delete", resourceId);
	}
}
