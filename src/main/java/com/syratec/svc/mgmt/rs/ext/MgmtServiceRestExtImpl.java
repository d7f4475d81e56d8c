/*
 * Adds no members; it only combines the inherited REST implementation with the
 * JaxRSSearchContextAware interface.
 */
package com.syratec.svc.mgmt.rs.ext;

import com.syratec.svc.base.interfaces.JaxRSSearchContextAware;
import com.syratec.svc.mgmt.rs.MgmtServiceRestImpl;

public class MgmtServiceRestExtImpl extends MgmtServiceRestImpl implements JaxRSSearchContextAware {

}
