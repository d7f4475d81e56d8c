package com.syratec.core.security.service.auth.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Org part of an Auth request.
 */
@XmlRootElement
public class Org implements Serializable {

	private static final long serialVersionUID = 1001L;
}
