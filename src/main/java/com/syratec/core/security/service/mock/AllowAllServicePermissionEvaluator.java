/*
 * Spring Security permission evaluator that answers true to every check. Both hasPermission forms
 * ignore the target and the permission asked for, and the id-based form delegates to the
 * object-based one. A permission service is injected through a required setter.
 */
package com.syratec.core.security.service.mock;

import com.syratec.core.security.service.IPermissionService;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

public class AllowAllServicePermissionEvaluator implements PermissionEvaluator {
	
	private Logger logger = LogManager.getLogger(AllowAllServicePermissionEvaluator.class);
	
	private IPermissionService permissionService = null;
	
	@Override
	public boolean hasPermission(Authentication auth, Object targetDomainObject, Object permissionObj) {
		// Dereferences auth, so a null Authentication throws NullPointerException instead of
		// returning true.
		auth.getAuthorities();
		return true;
	}

	@Override
	public boolean hasPermission(Authentication auth, Serializable targetId, String targetType, Object permissionObj) {
		// Drops targetId and targetType and passes a null target; the result is true all the same.
		return hasPermission(auth, null,permissionObj);
	}
	/**
	 * Where Spring's required-annotation processing is active, the context fails to start unless
	 * this property is set.
	 */
	@Required
	public void setPermissionService(IPermissionService permissionService) {
		this.permissionService = permissionService;
	}

}
