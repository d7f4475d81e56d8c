/*
 * Turns objects into byte arrays and back again.
 */
package com.syratec.svc.base.serialize;

public interface ISerializer {
	public byte[] serialize(Object c);
	public <T> T deserialize(byte[] blob);
}
