package com.syratec.svc.sat.data;

import com.syratec.core.common.Version;

/**
 * A farm as listed by the management service: id, name, software version and state.
 */
public class Farm {

	private String id;
	private String name;
	private Version version;
	private State state;

	public Farm() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

}
