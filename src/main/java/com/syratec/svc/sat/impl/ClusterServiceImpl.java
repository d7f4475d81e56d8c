/*
 * Implements IClusterService with no stored data: each method that returns a value returns null,
 * and each void method has an empty body, so arguments are never read. The class holds no fields,
 * so instances share no state and calls need no particular order.
 */
package com.syratec.svc.sat.impl;

import com.syratec.svc.sat.data.Cluster;
import com.syratec.svc.sat.data.ClusterMember;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.State;
import com.syratec.svc.sat.interfaces.IClusterService;

import java.util.Collection;

public class ClusterServiceImpl implements IClusterService {

	@Override
	public Cluster getCluster(String clusterId) {
		return null;
	}

	@Override
	public Collection<Farm> getClusterFarms(String clusterId) {
		return null;
	}

	@Override
	public void createCluster(Cluster cluster) {

	}

	@Override
	public void updateCluster(String clusterId, Cluster cluster) {

	}

	/**
	 * Yields null, not ENABLED or DISABLED, so a caller that switches on the result gets a
	 * NullPointerException.
	 */
	@Override
	public State getClusterState(String clusterId) {
		return null;
	}

	@Override
	public void setClusterState(String clusterId, State state) {

	}

	@Override
	public void migrateCluster(String clusterId, String toFarmId) {

	}

	/**
	 * Returns null rather than an empty collection, so callers iterating the result must check for
	 * null first.
	 */
	@Override
	public Collection<ClusterMember> getClusterMembers(String clusterId) {
		return null;
	}

	@Override
	public ClusterMember getClusterMember(String clusterId,
			String clusterMemberId) {
		return null;
	}

	@Override
	public void createClusterMember(String clusterId,
			ClusterMember clusterMember) {

	}

	@Override
	public void updateClusterMember(String clusterId, String clusterMemberId,
			ClusterMember clusterMember) {

	}

	@Override
	public void deleteClusterMember(String clusterId, String clusterMemberId) {

	}

	@Override
	public State getClusterMemberState(String clusterId, String clusterMemberId) {
		return null;
	}

	@Override
	public void setClusterMemberState(String clusterId, String clusterMemberId,
			State state) {

	}

	@Override
	public void migrateClusterMember(String clusterId, String clusterMemberId,
			String toClusterId) {

	}

}
