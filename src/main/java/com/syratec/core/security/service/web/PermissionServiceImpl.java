package com.syratec.core.security.service.web;

import com.syratec.core.security.service.IPermissionService;

/**
 * This is default permission service
 */
public class PermissionServiceImpl implements IPermissionService{
    /**
     * Holds no state; only a no-argument constructor is defined.
     */
    public PermissionServiceImpl() {
    }
}
