/*
 * Declares the cluster operations: reading and updating a cluster, its farms, its enabled or
 * disabled State and its members, and moving a cluster to a farm or a member to another cluster.
 * Each id argument is marked with RESTParam(RESTParamEnum.PATHPARAM), while the Cluster,
 * ClusterMember and State values are left unannotated; ClusterServiceImpl implements it.
 */
package com.syratec.svc.sat.interfaces;

import com.syratec.svc.base.annotations.RESTParam;
import com.syratec.svc.base.annotations.RESTParamEnum;
import com.syratec.svc.sat.data.Cluster;
import com.syratec.svc.sat.data.ClusterMember;
import com.syratec.svc.sat.data.Farm;
import com.syratec.svc.sat.data.State;

import java.util.Collection;

public interface IClusterService {

	public Cluster getCluster(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId);
	
	public Collection<Farm> getClusterFarms(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId);
	
	/**
	 * The only method with no id argument; the new cluster arrives whole as the single unannotated
	 * parameter.
	 */
	public void createCluster(Cluster cluster);
	
	public void updateCluster(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			final Cluster cluster);
	
	public State getClusterState(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId) ;
	
	/**
	 * Returns nothing, unlike IFarmService.setFarmState, which returns a State.
	 */
	public void setClusterState(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			final State state);
	
	/**
	 * Both ids carry the path annotation, and there is no unannotated value.
	 */
	public void migrateCluster(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toFarmId);
	
	/**
	 * Lists the members of the given cluster.
	 * */
	public Collection<ClusterMember> getClusterMembers(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId) ;
	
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
	 * Takes three path-annotated ids: the member's cluster, the member, and the cluster named by
	 * toClusterId.
	 */
	public void migrateClusterMember(
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterId,
			@RESTParam(RESTParamEnum.PATHPARAM) String clusterMemberId,
			@RESTParam(RESTParamEnum.PATHPARAM) String toClusterId);
}
