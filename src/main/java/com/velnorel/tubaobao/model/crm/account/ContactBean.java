/*
 * A selectable user in the person picker: identity and display details, plus the picker state
 * carried in sortKey and selected.
 */
package com.velnorel.tubaobao.model.crm.account;

/**
 * 选人列表中的一个用户。选人页把选中的人以 JSON 数组（Gson）返回给调用页。
 */
public class ContactBean {

	private String userId;
	private String displayName;
	private String headImg; // 头像
	private String phoneNum;
	private String departmentName;
	private String roleName;
	/**
	 * A boxed Long, so it stays null until setPhotoId is called, unlike the int selected, which
	 * defaults to 0.
	 */
	private Long photoId;
	private String sortKey; // 姓名拼音首字母，排序和字母索引用
	/**
	 * An int flag rather than a boolean: it defaults to 0, so a new bean starts unselected.
	 */
	private int selected; // 1：已选中

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setPhotoId(Long photoId) {
		this.photoId = photoId;
	}

	public String getSortKey() {
		return sortKey;
	}

	public void setSortKey(String sortKey) {
		this.sortKey = sortKey;
	}

	public int getSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	@Override
	public String toString() {
		// Only the ID and display name appear here; phone, department and role stay out of the
		// text.
		return "ContactBean [userId=" + userId + ", displayName=" + displayName + "]";
	}
}
