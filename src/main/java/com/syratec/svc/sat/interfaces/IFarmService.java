/*
 * Declares the farm operations and the cluster and cluster member operations reached through a
 * farm. Farms can be listed, read, created, updated and switched between State values. Their
 * domain and user sets, passed as FarmDomains and FarmUsers, can be assigned, cleared or moved to
 * another farm, either as a given set or all at once, paced by a MigrationConfig. Id arguments
 * carry RESTParam(RESTParamEnum.PATHPARAM) and data objects are unannotated; FarmServiceImpl
 * implements it.
 */
package com.syratec.svc.sat.interfaces;

import com.syratec.svc.base.annotations.RESTParam;
import com.syratec.svc.base.annotations.RESTParamEnum;
import com.syratec.svc.sat.data.Cluster;
import com.syratec.svc.sat.data.ClusterMember;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.FarmDomains;
import com.syratec.svc.sat.data.FarmUsers;
import com.syratec.svc.sat.data.MigrationConfig;
import com.syratec.svc.sat.data.State;

import java.util.Collection;

public interface IFarmService {

	/**
	 * The only method with no parameters, listing every farm.
	 */
	public Collection<Farm> getFarms();
	
	public Farm getFarm(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId);

	public void createFarm(Farm farm);
	
	public void updateFarm(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			final Farm farm);
	
	public State getFarmState(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId);
	
	/**
	 * Unlike setClusterState in both interfaces, this declares a State result.
	 */
	public State setFarmState(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			final State state);
	
	/**
	 * Declared void, as is getFarmUsers, so neither hands a result to its caller.
	 */
	public void getFarmDomains(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId) ;
	
	public void assignDomains(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			FarmDomains farmDomains) ;
	
	public void clearDomains(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			FarmDomains farmDomains);
	
	/**
	 * Takes the domains to move as farmDomains; migrateAllDomains instead takes a MigrationConfig
	 * and no domain list.
	 */
	public void migrateDomains(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toFarmId,
			FarmDomains farmDomains) ;
	
	public void migrateAllDomains(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toFarmId,
			final MigrationConfig migrationConfig);
	
	public void getFarmUsers(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId) ;
	
	public void assignUsers(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			FarmUsers farmUsers) ;
	
	public void clearUsers(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			FarmUsers farmUsers);
	
	/**
	 * The users counterpart of migrateDomains, with the same farmId, toFarmId and list argument
	 * order.
	 */
	public void migrateUsers(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toFarmId,
			FarmUsers farmUsers) ;
	
	public void migrateAllUsers(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toFarmId,
			final MigrationConfig migrationConfig);
	
	/**
	 * Lists the clusters of the given farm.
	 * */
	public Collection<Cluster> getClusters(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId);
	
	public Farm getCluster(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId);
	
	/**
	 * The farm id is a path argument and the new cluster is the unannotated value, unlike
	 * IClusterService.createCluster, which takes only the cluster.
	 */
	public void createCluster(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			Cluster cluster);
	
	public void updateCluster(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			final Cluster cluster);
	
	public State getClusterState(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId);
	
	public void setClusterState(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			final State state);
	
	/**
	 * Takes the source farm as well as the cluster and target farm, one more id than
	 * IClusterService.migrateCluster.
	 */
	public void migrateCluster(
			@RESTParam(RESTParamEnum.PATHPARAM) String farmId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toFarmId) ;
	
	/**
	 * Lists the members of the given cluster.
	 * */
	public Collection<ClusterMember> getClusterMembers(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId) ;
	
	/**
	 * Like getClusterMembers above, this and the following member methods match IClusterService's
	 * signatures exactly, with no farmId, so a class implementing both interfaces satisfies each
	 * pair with one method.
	 */
	public ClusterMember getClusterMember(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterMemberId) ;
	
	public void createClusterMember(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			final ClusterMember clusterMember);
	
	public void updateClusterMember(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterMemberId,
			final ClusterMember clusterMember);
	
	public void deleteClusterMember(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterMemberId);
	
	public State getClusterMemberState(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterMemberId) ;
	
	public void setClusterMemberState(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterMemberId,
			final State state);
	
	/**
	 * The target is another cluster, not a farm, so this is the one migrate method here without a
	 * toFarmId.
	 */
	public void migrateClusterMember(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterMemberId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toClusterId) ;
}
