/*
 * Declares a custom permission name as a string constant.
 */
package com.syverix.l1info;

public final class Manifest {
	public static final class permission {
		public static final String WRITE_PROVIDER="com.syverix.psginfo.WRITE_PROVIDER";
	}
}
