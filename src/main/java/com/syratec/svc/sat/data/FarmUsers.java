package com.syratec.svc.sat.data;

/**
 * Users to assign, clear or migrate on a farm. The farm service that takes it is not implemented,
 * so no member of it is read anywhere.
 */
public class FarmUsers {

}
