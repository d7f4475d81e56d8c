/*
 * Restates Spring's two PermissionEvaluator checks for services: one by target id and type name,
 * one by the target object itself, each answering whether the authentication holds the permission.
 */
package com.syratec.core.security.service;

import java.io.Serializable;

import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;

/**
 * Permission evaluator used by services
 */
public interface IPermissionEvaluator extends PermissionEvaluator
{
    boolean hasPermission( Authentication tenantSecurity,
                           Serializable id, String type,
                           Object permission );

    boolean hasPermission( Authentication authentication,
                           Object targetDomainObject,
                           Object permission );
}
