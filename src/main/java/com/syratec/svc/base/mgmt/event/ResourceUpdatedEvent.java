/*
 * Event with action "update" for a resource id; the three-argument form also copies each given
 * Field onto the event through addField.
 */
package com.syratec.svc.base.mgmt.event;

import java.util.List;

public class ResourceUpdatedEvent extends Event
{
	public ResourceUpdatedEvent()
	{
		
	}
	
	public ResourceUpdatedEvent(String resource, String resourceId)
	{
		super(resource, "update", resourceId);
	}
	
	public ResourceUpdatedEvent(String resource, String resourceId, List<Field> updateFields)
	{
		super(resource, "update", resourceId);
	
		// A null or empty list adds no fields and is not an error.
		if((updateFields != null) && (!updateFields.isEmpty()))
			for (Field field : updateFields)
				this.addField(field);
	}
}
