package com.velnorel.tubaobao.model.privilege;

/**
 * Each right is its own bit, so rights combine with | and are tested with &. Example: READ | WRITE
 * is 6, and 6 & DELETE is 0. ALL is 63.
 */
public final class AccessRights {
	/**
	 * Represents no specific allowed access rights.
	 */
	public static final int NONE = 0;

	/**
	 * Represents that the create action is allowed on an entity.
	 */
	public static final int CREATE = 1;

	/**
	 * Represents that the read action is allowed on an entity.
	 */
	public static final int READ = 2;

	/**
	 * Represents that the write action is allowed on an entity.
	 */
	public static final int WRITE = 4;

	/**
	 * Represents that the delete action is allowed on an entity.
	 */
	public static final int DELETE = 8;

	/**
	 * Represents that the assign action is allowed on an entity.
	 */
	public static final int ASSIGN = 16;

	/**
	 * Represents that the share action is allowed on an entity.
	 */
	public static final int SHARE = 32;

	/**
	 * Represents that all the specific actions are allowed i.e. Create | Read |
	 * Write | Delete | Assign | Share.
	 */
	public static final int ALL = CREATE | READ | WRITE | DELETE | ASSIGN
			| SHARE;
}
