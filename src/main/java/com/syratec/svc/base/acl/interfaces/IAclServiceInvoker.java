/*
 * Declares a listing of the current user's permissions that takes no id and may throw any
 * Exception.
 */
package com.syratec.svc.base.acl.interfaces;

import com.syratec.services.acl.api.rest.retrofit2.model.PermissionsRefList;

public interface IAclServiceInvoker {

    /* group of operations with permissions */
    PermissionsRefList listCurrentUserPermissions() throws Exception;
}
