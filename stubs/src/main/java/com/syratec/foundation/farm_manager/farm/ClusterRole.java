/*
 * Stand-in for the in-house foundation library (com.syratec.foundation): the role of the cluster
 * this host runs in.
 */
package com.syratec.foundation.farm_manager.farm;

public enum ClusterRole {
    API
}
