/*
 * Permission service implementation holding an empty permission list and declaring no methods of
 * its own.
 */
package com.syratec.core.security.service.mock;

import com.syratec.core.security.data.Permission;
import com.syratec.core.security.service.IPermissionService;

import java.util.ArrayList;
import java.util.List;

public class AllowAllPermissionServiceImpl implements IPermissionService {
	
	private List<Permission> allowAllList = new ArrayList<Permission>();

}
