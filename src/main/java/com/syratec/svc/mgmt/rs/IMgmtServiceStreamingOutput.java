/*
 * An empty interface whose only effect is to make implementers Serializable.
 */
package com.syratec.svc.mgmt.rs;

import java.io.Serializable;

public interface IMgmtServiceStreamingOutput extends Serializable {

}
