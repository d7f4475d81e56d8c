/*
 * Bean holding one Five9ExceptionDetail under the property five9ExceptionDetail, the key the
 * mappers use in their JSON bodies.
 */
package com.syratec.svc.base.excp;

public class F9ExceptionDetailWrapper {
	private Five9ExceptionDetail five9ExceptionDetail;

	public Five9ExceptionDetail getFive9ExceptionDetail() {
		return five9ExceptionDetail;
	}

	public void setFive9ExceptionDetail(Five9ExceptionDetail five9ExceptionDetail) {
		this.five9ExceptionDetail = five9ExceptionDetail;
	}
}
