/*
 * Grants or denies Spring Security permission checks by testing a permission string against the
 * permission value of the authenticated UserPrincipal through
 * UserPermissionMapper.isPermissionSet. The overload taking an id and type delegates with a null
 * domain object, so only the authentication and the permission string affect the result.
 */
package com.syratec.core.security.service.web;

import com.syratec.core.security.data.UserPermissionMapper;
import com.syratec.core.security.data.UserPrincipal;
import com.syratec.core.security.service.IPermissionEvaluator;
import com.syratec.core.security.service.IPermissionService;

import java.io.Serializable;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Permission Evaluator provides callback for security expressions.
 */
public class PermissionEvaluatorImpl implements IPermissionEvaluator {
    private Logger logger = LogManager.getLogger(PermissionEvaluatorImpl.class);
    private IPermissionService permissionService = null;

    @Override
    public boolean hasPermission(Authentication authentication, Object domainObject, Object permissionObject) {
        // Authentication contains current user and their permissions
        Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
        // Denies access up front when the authorities are null or the permission is not a String;
        // a null permission also fails the instanceof test. Authorities are only null-checked,
        // never inspected.
        if (authorities == null || permissionObject == null || !(permissionObject instanceof String)) {
            return false;
        }

        // string value of requested permission
        String permissionText = (String)permissionObject;
        // get current user
        UserPrincipal user = (UserPrincipal)authentication.getPrincipal();
        // The principal is cast without a type check, so this path assumes the authentication
        // carries a UserPrincipal; any other principal type makes the cast throw instead of
        // returning false.
        return UserPermissionMapper.isPermissionSet(permissionText, user.getPermission());
    }

    @Override
    public boolean hasPermission(Authentication authentication, Serializable domainObjectId, String domainObjectType, Object permissionObj) {
        return hasPermission(authentication, null, permissionObj);
    }

    @Required
    public void setPermissionService(IPermissionService permissionService) {
        this.permissionService = permissionService;
    }
}
