package com.syratec.core.status.rs;

import java.io.Serializable;

/**
 * Marker type. It adds only Serializable to the REST server status service.
 */
public interface IServerStatusServiceStreamingOutput extends Serializable {

}
