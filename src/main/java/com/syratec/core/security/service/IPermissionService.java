package com.syratec.core.security.service;

/**
 * Marker interface for permission services
 */
public interface IPermissionService
{
}
