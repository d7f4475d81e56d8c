/*
 * Adds JaxRSSearchContextAware to StatServiceRestImpl without adding any members of its own.
 */
package com.syratec.core.stat.rs.ext;

import com.syratec.core.stat.rs.StatServiceRestImpl;
import com.syratec.svc.base.interfaces.JaxRSSearchContextAware;

public class StatServiceRestExtImpl extends StatServiceRestImpl implements JaxRSSearchContextAware {
	
}
