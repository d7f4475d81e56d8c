/*
 * Callback contract for permission and channel updates, each reported with a domain id and a
 * parameter.
 */
package com.syratec.core.security.service.interfaces;

import com.syratec.core.security.data.PermissionEnum;

import java.util.Set;

public interface ISessionChangeListener  {

	public void onPermissionsUpdated(Long domainId, Long parameter, Set<PermissionEnum> permissions);

	public void onChannelsUpdated(Long domainId, Long parameter);
}
