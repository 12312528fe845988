/*
 * A vote option built through its constructor; only content can change afterwards, so the count
 * and voters stay fixed for each instance.
 */
package com.velnorel.tubaobao.model.crm.fresh;

/**
 * 投票动态的一个选项（动态的 voteOptions 字段是这些选项的 JSON 数组）
 */
public class FreshVoteOptionEntity {

	/**
	 * Kept as text, so compare it as a string, or parse it with Integer.parseInt, which throws on
	 * non-numeric text.
	 */
	private String id; // 选项编号，整数文本
	private String content; // 选项内容
	private int voteCount; // 得票数
	private String voteUsers; // 投了此项的人

	public FreshVoteOptionEntity(String id, String content, int voteCount, String voteUsers) {
		this.id = id;
		this.content = content;
		this.voteCount = voteCount;
		this.voteUsers = voteUsers;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getVoteCount() {
		return voteCount;
	}

	public String getVoteUsers() {
		return voteUsers;
	}
}
