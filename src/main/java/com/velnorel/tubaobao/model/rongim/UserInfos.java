package com.velnorel.tubaobao.model.rongim;

/**
 * A chat partner's name and portrait as kept by RongCloudManager. userid is the chat id, without the
 * "027-" prefix the server's user ids carry; id is the entry's own number.
 */
public class UserInfos {

	private Long id;
	private String userid;
	private String username;
	private String portrait;
	private String status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
