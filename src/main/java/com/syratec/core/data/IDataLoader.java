/*
 * Supplies a value for a key; stores receive one through setLoader.
 */
package com.syratec.core.data;

public interface IDataLoader {

    Object load(Object key);

}
