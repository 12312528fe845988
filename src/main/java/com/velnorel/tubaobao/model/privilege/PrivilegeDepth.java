/*
 * Depth levels as int constants; each non-zero level is its own bit, and no instances exist.
 */
package com.velnorel.tubaobao.model.privilege;

public final class PrivilegeDepth {
	
	public static final int NONE = 0;
	public static final int BASIC = 1;
	public static final int LOCAL = 2;
	public static final int DEEP = 4;
	public static final int GLOBAL = 8;
	
	private PrivilegeDepth() {}

}
