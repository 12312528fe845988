/*
 * Carries one notice of the home carousel exactly as received: every field is a String read
 * through a getter, so dates such as modifiedOn and noticeDeadline stay as text and must be parsed
 * by whoever compares or formats them.
 */
package com.velnorel.tubaobao.model.crm;

/**
 * 首页公告轮播中的一条公告（mobileHome/getNoticeCompData）
 */
public class NoticeSuccessBean {

	private String activityId;
	private String systemCode;
	private String myAvatar;
	private String owningUser;
	private String modifiedOn;
	private String systemLabel;
	private String content;
	private String noticeDeadline;

	public String getActivityId() {
		return activityId;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public String getMyAvatar() {
		return myAvatar;
	}

	public String getOwningUser() {
		return owningUser;
	}

	public String getModifiedOn() {
		return modifiedOn;
	}

	public String getSystemLabel() {
		return systemLabel;
	}

	public String getContent() {
		return content;
	}

	public String getNoticeDeadline() {
		return noticeDeadline;
	}
}
