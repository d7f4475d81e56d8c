/*
 * Resolves and caches process identity in static fields shared by all callers. Server id, instance
 * id and software version are filled on first read from a system property, the two ids falling
 * back to getHost, and are then reused until update replaces them. getHost tries the host name,
 * then the host address, then the canonical name, then a time-based name. The local InetAddress
 * sits in a memoizing supplier that refreshes after ten minutes.
 */
package com.syratec.core.lifecycle;

import com.syratec.core.excp.F9RuntimeException;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AppUtil {
	private static final Logger logger = LogManager.getLogger(AppUtil.class);
	
	private static final long LOCAL_HOST_ADDR_CACHE_TTL = TimeUnit.MINUTES.toMillis(10);

	private static String serverId = null;
	private static String instanceId = null;
	private static String softwareVersion = null;
	private static final Supplier<InetAddress> localHostAddress = getLocalHostAddressSupplier();

	private AppUtil() {}
	
	/**
	 * Passing null for a field makes its next getter derive it again.
	 */
	public static void update(String _serverId, String _instanceId, String _softwareVersion) {
		serverId = _serverId;
		instanceId = _instanceId;
		softwareVersion = _softwareVersion;
	}
	
	public static String getServerId() {
		logger.entry();
		if ( serverId != null ) {
			return serverId;
		}
		String svrId = System.getProperty("serverId");
		// An empty property counts as missing; the derived value is cached below, so the host
		// lookup runs only once.
		if (svrId == null || svrId.isEmpty()) {
			svrId = getHost(false);
			logger.error(String.format("System Property serverId is not configured. Derived %s using Hostname lookup.", svrId));
		}
		logger.exit(svrId);
		serverId = svrId;
		return svrId;
	}

	public static String getInstanceId() {
		logger.entry();
		if ( instanceId != null ) {
			return instanceId;
		}
		String serverId = System.getProperty("instanceId");
		if (serverId == null || serverId.isEmpty()) {
			serverId = getHost(true);
			logger.error(String.format("System Property serverId is not configured. Derived %s using Hostname lookup.", serverId));
		}
		logger.exit(serverId);
		instanceId = serverId;
		return serverId;
	}

	public static String getSoftwareVersion() {
		if ( softwareVersion != null ) {
			return softwareVersion;
		}
		// The default applies only when the property is absent; an empty string is kept as is.
		softwareVersion = System.getProperty("softwareVersion", "default-1.0");
		return softwareVersion;
	}

	/**
	 * Looks up afresh on each call and returns null on any exception instead of throwing.
	 */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
		}
		return null;
	}

	public static String getHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception ex) {
		}
		return null;
	}

	public static String getCanonicalHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception ex) {
		}
		return null;
	}

	public static String getHost(boolean forInstance) {
		String host = getHostName();
		//TODO: should unique instance id be appended?
		if (host == null || host.isEmpty()) {
			host = getHostAddress();
			if (host == null || host.isEmpty()) {
				host = getCanonicalHostName();
				if (host == null || host.isEmpty()) {
					// Example: at time 1000 ms this yields "freedom-1000", so it differs between
					// calls until a getter caches it.
					host = "freedom-" + System.currentTimeMillis();
				}
			}
		}
		return host;
	}
	
	/**
	 *  every farm member will have different instanceId
	 * 
	 * @param farmId
	 * @param clusterMemberId
	 */
	public static String buildMemberInstanceId(Long farmId, Long clusterMemberId) {
		// Example: farmId 3 and clusterMemberId 7 give "Farm3_7"; a null argument appears as the
		// text null.
		return "Farm" + farmId + "_" + clusterMemberId;
	}

	public static InetAddress getLocalHostAddress() {
		return localHostAddress.get();
	}

	private static Supplier<InetAddress> getLocalHostAddressSupplier() {
		// Runs on the first get and again after the ten-minute expiry; calls in between return the
		// cached address.
		return Suppliers.memoizeWithExpiration(() -> {
			long start = System.currentTimeMillis();
			try {
				return InetAddress.getLocalHost();
			} catch(UnknownHostException e) {
				throw new F9RuntimeException("Unable to get local IP address", e);
			} finally {
				long spentTime = System.currentTimeMillis() - start;
				// The finally block times both success and failure; only lookups over 3000 ms are
				// logged.
				if(spentTime > TimeUnit.SECONDS.toMillis(3)) {
					logger.info("Getting localhost address took {} ms.", spentTime);
				}
			}
		}, LOCAL_HOST_ADDR_CACHE_TTL, TimeUnit.MILLISECONDS);
	}
}
