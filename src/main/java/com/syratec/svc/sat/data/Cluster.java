package com.syratec.svc.sat.data;

/**
 * A cluster of a farm. The farm and cluster services that take it are not implemented, so no
 * member of it is read anywhere.
 */
public class Cluster {

}
