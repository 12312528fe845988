/*
 * Declares the privilege constants once, when the class loads, building each through one of two
 * helpers so the access right and the boolean flags stay consistent for each kind. The class
 * cannot be instantiated, and callers use the constants directly.
 */
package com.velnorel.tubaobao.model.privilege;

/**
 * The privileges the app asks the server about (mobileApp/checkPrivileges, pCodeList). A code is the
 * entity's base followed by the action digit: 1 create, 2 read, 3 write, 4 delete, 5 share, 6 assign,
 * 7 import (Account) or comment (Task). Bases: Account 10, Activity 20, Task 30, Contact 60,
 * Approval 440, User 110.
 */
public final class Privileges {

	/**
	 * Account, base 10: 101 is 10 followed by 1 for create; read through assign use record(), and
	 * import uses create().
	 */
	public static final Privilege CREATE_ACCOUNT = create(101, "prvCreateAccount", Entities.Account);
	public static final Privilege READ_ACCOUNT = record(102, "prvReadAccount", AccessRights.READ, Entities.Account);
	public static final Privilege WRITE_ACCOUNT = record(103, "prvWriteAccount", AccessRights.WRITE, Entities.Account);
	public static final Privilege DELETE_ACCOUNT = record(104, "prvDeleteAccount", AccessRights.DELETE, Entities.Account);
	public static final Privilege SHARE_ACCOUNT = record(105, "prvShareAccount", AccessRights.SHARE, Entities.Account);
	public static final Privilege ASSIGN_ACCOUNT = record(106, "prvAssignAccount", AccessRights.ASSIGN, Entities.Account);
	/**
	 * Import is built like a create privilege, with access right CREATE and the create flag
	 * pattern, even though its digit is 7.
	 */
	public static final Privilege IMPORT_ACCOUNT = create(107, "prvImportAccount", Entities.Account);

	/**
	 * Activity, base 20, has no assign and no seventh action.
	 */
	public static final Privilege CREATE_ACTIVITY = create(201, "prvCreateActivity", Entities.Activity);
	public static final Privilege READ_ACTIVITY = record(202, "prvReadActivity", AccessRights.READ, Entities.Activity);
	public static final Privilege WRITE_ACTIVITY = record(203, "prvWriteActivity", AccessRights.WRITE, Entities.Activity);
	public static final Privilege DELETE_ACTIVITY = record(204, "prvDeleteActivity", AccessRights.DELETE, Entities.Activity);
	public static final Privilege SHARE_ACTIVITY = record(205, "prvShareActivity", AccessRights.SHARE, Entities.Activity);

	/**
	 * Task, base 30, covers 301 to 305 with no assign.
	 */
	public static final Privilege CREATE_TASK = create(301, "prvCreateTask", Entities.Task);
	public static final Privilege READ_TASK = record(302, "prvReadTask", AccessRights.READ, Entities.Task);
	public static final Privilege WRITE_TASK = record(303, "prvWriteTask", AccessRights.WRITE, Entities.Task);
	public static final Privilege DELETE_TASK = record(304, "prvDeleteTask", AccessRights.DELETE, Entities.Task);
	public static final Privilege SHARE_TASK = record(305, "prvShareTask", AccessRights.SHARE, Entities.Task);
	/**
	 * Digit 7 under the Task base makes 307, but its entity is Comment, not Task.
	 */
	public static final Privilege ALLOW_COMMENT = create(307, "prvAllowComment", Entities.Comment);

	/**
	 * Contact, base 60, has the same six actions as Account, without import.
	 */
	public static final Privilege CREATE_CONTACT = create(601, "prvCreateContact", Entities.Contact);
	public static final Privilege READ_CONTACT = record(602, "prvReadContact", AccessRights.READ, Entities.Contact);
	public static final Privilege WRITE_CONTACT = record(603, "prvWriteContact", AccessRights.WRITE, Entities.Contact);
	public static final Privilege DELETE_CONTACT = record(604, "prvDeleteContact", AccessRights.DELETE, Entities.Contact);
	public static final Privilege SHARE_CONTACT = record(605, "prvShareContact", AccessRights.SHARE, Entities.Contact);
	public static final Privilege ASSIGN_CONTACT = record(606, "prvAssignContact", AccessRights.ASSIGN, Entities.Contact);

	/**
	 * User, base 110, has creation only, so 110 followed by 1 makes the four-digit 1101.
	 */
	public static final Privilege CREATE_USER = create(1101, "prvCreateUser", Entities.User);

	/**
	 * Approval, base 440: for example, 4406 is 440 followed by 6 for assign.
	 */
	public static final Privilege CREATE_APPROVAL = create(4401, "prvCreateApproval", Entities.Approval);
	public static final Privilege READ_APPROVAL = record(4402, "prvReadApproval", AccessRights.READ, Entities.Approval);
	public static final Privilege WRITE_APPROVAL = record(4403, "prvWriteApproval", AccessRights.WRITE, Entities.Approval);
	public static final Privilege DELETE_APPROVAL = record(4404, "prvDeleteApproval", AccessRights.DELETE, Entities.Approval);
	public static final Privilege SHARE_APPROVAL = record(4405, "prvShareApproval", AccessRights.SHARE, Entities.Approval);
	public static final Privilege ASSIGN_APPROVAL = record(4406, "prvAssignApproval", AccessRights.ASSIGN, Entities.Approval);

	/**
	 * The constructor is private, so no instance can be made outside this class.
	 */
	private Privileges() {}

	// 新建类权限：有或没有
	private static Privilege create(int code, String name, String entity) {
		// The access right is always CREATE, and of the five boolean flags only the first and last
		// are true.
		return new Privilege(code, name, AccessRights.CREATE, entity, true, false, false, false, true);
	}

	// 记录类权限：可按本人、部门、下级部门、全部划分
	private static Privilege record(int code, String name, int accessRight, String entity) {
		// The access right comes from the caller, and all five boolean flags are true.
		return new Privilege(code, name, accessRight, entity, true, true, true, true, true);
	}
}
