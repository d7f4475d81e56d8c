/*
 * Receives configuration change events; beans of this type go into FarmEventsTask's context.
 */
package com.syratec.svc.base.mgmt.event;

public interface IConfigurationListener
{
	void onConfigurationChanged(Event event);
}
