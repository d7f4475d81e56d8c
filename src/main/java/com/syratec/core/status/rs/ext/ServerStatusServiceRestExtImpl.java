/*
 * Adds nothing to the inherited REST status service except the JaxRSSearchContextAware marker
 * interface.
 */
package com.syratec.core.status.rs.ext;

import com.syratec.core.status.rs.ServerStatusServiceRestImpl;
import com.syratec.svc.base.interfaces.JaxRSSearchContextAware;

public class ServerStatusServiceRestExtImpl extends ServerStatusServiceRestImpl implements JaxRSSearchContextAware {
}
