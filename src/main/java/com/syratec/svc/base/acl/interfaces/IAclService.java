/*
 * Declares a lookup of the current user's permissions for a given orgId.
 */
package com.syratec.svc.base.acl.interfaces;

import com.syratec.services.acl.api.rest.retrofit2.model.PermissionsRefList;

public interface IAclService {
    PermissionsRefList listCurrentUserPermissions(Long orgId);
}
