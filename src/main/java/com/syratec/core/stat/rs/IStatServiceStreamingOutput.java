/*
 * Serializable marker type implemented by the REST stat service.
 */
package com.syratec.core.stat.rs;

import java.io.Serializable;

public interface IStatServiceStreamingOutput extends Serializable {

}
