/*
 * Implements IFarmService without stored data: every method returning a Collection, Farm, State or
 * ClusterMember returns null, and every void method, including the domain and user migrations, has
 * an empty body. There are no fields, so nothing is shared between calls and no call order
 * matters.
 */
package com.syratec.svc.sat.impl;

import com.syratec.svc.sat.data.Cluster;
import com.syratec.svc.sat.data.ClusterMember;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.FarmDomains;
import com.syratec.svc.sat.data.FarmUsers;
import com.syratec.svc.sat.data.MigrationConfig;
import com.syratec.svc.sat.data.State;
import com.syratec.svc.sat.interfaces.IFarmService;

import java.util.Collection;

public class FarmServiceImpl implements IFarmService {

	@Override
	public Collection<Farm> getFarms() {
		return null;
	}

	@Override
	public Farm getFarm(String farmId) {
		return null;
	}

	/**
	 * A null farm is accepted without error, since the body never touches it.
	 */
	@Override
	public void createFarm(Farm farm) {

	}

	@Override
	public void updateFarm(String farmId, Farm farm) {

	}

	@Override
	public State getFarmState(String farmId) {
		return null;
	}

	/**
	 * Although the interface lets this return a State, it returns null, so callers get no state
	 * back from it.
	 */
	@Override
	public State setFarmState(String farmId, State state) {
		return null;
	}

	@Override
	public void getFarmDomains(String farmId) {

	}

	@Override
	public void assignDomains(String farmId, FarmDomains farmDomains) {

	}

	@Override
	public void clearDomains(String farmId, FarmDomains farmDomains) {

	}

	@Override
	public void migrateDomains(String farmId, String toFarmId,
			FarmDomains farmDomains) {

	}

	/**
	 * The migrationConfig is not read, so ALL_AT_ONCE, RANDOM_INTERVAL and FIXED_INTERVAL all lead
	 * to the same empty call.
	 */
	@Override
	public void migrateAllDomains(String farmId, String toFarmId,
			MigrationConfig migrationConfig) {

	}

	@Override
	public void getFarmUsers(String farmId) {

	}

	@Override
	public void assignUsers(String farmId, FarmUsers farmUsers) {

	}

	@Override
	public void clearUsers(String farmId, FarmUsers farmUsers) {

	}

	@Override
	public void migrateUsers(String farmId, String toFarmId,
			FarmUsers farmUsers) {

	}

	/**
	 * As with migrateAllDomains, the preference, interval and time unit in migrationConfig have no
	 * effect here.
	 */
	@Override
	public void migrateAllUsers(String farmId, String toFarmId,
			MigrationConfig migrationConfig) {

	}

	/**
	 * Returns null, not an empty collection, for any farm id, including null.
	 */
	@Override
	public Collection<Cluster> getClusters(String farmId) {
		return null;
	}

	@Override
	public Farm getCluster(String farmId, String clusterId) {
		return null;
	}

	@Override
	public void createCluster(String farmId, Cluster cluster) {

	}

	@Override
	public void updateCluster(String farmId, String clusterId, Cluster cluster) {

	}

	@Override
	public State getClusterState(String farmId, String clusterId) {
		return null;
	}

	@Override
	public void setClusterState(String farmId, String clusterId, State state) {

	}

	@Override
	public void migrateCluster(String farmId, String clusterId, String toFarmId) {

	}

	/**
	 * These cluster member methods take only a clusterId, matching IClusterService's signatures;
	 * their bodies likewise return null or do nothing.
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
