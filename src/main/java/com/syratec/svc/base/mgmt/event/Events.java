package com.syratec.svc.base.mgmt.event;

import com.syratec.svc.base.util.Utils;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A batch of management events as the SAT exchange sends it: {"events":[{"action":..,
 * "resource":.., "resourceId":.., "updateFields":[{"fieldName":.., "oldValue":.., "newValue":..}]}]}.
 */
public class Events {

	@JsonProperty("events")
	private List<Event> events;

	public List<Event> getEvents() {
		return events;
	}

	/**
	 * Null when the payload is null or is not such a JSON document.
	 */
	public static Events fromString(String json) {
		return (Events) Utils.toObject(json, Events.class);
	}

	@Override
	public String toString() {
		return "Events [events=" + events + "]";
	}
}
