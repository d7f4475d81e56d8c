package com.syratec.core.security.data;

import java.io.Serializable;

/**
 * A single permission, as held in the allow-all permission list.
 */
public class Permission implements Serializable {

	private static final long serialVersionUID = 1L;
}
