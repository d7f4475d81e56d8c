package com.syratec.svc.base.interfaces;

/**
 * IService - marker interface for services.
 *
 */
public interface IService {

}
