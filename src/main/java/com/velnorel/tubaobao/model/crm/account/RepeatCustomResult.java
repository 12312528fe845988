package com.velnorel.tubaobao.model.crm.account;

import com.velnorel.tubaobao.model.crm.AllRepeatCustomInfoBean;

/**
 * 自定义实体查重的结果，服务器应答中 "repeat" 键下的对象：
 * {"forbidSave": 禁止保存, "cover": 可覆盖, "create": 可继续创建, "rem": {"title": .., "data": [..]}}
 */
public class RepeatCustomResult {
	private boolean forbidSave;
	private boolean cover;
	private boolean create;
	private AllRepeatCustomInfoBean rem;

	public boolean isForbidSave() {
		return forbidSave;
	}

	public boolean isCover() {
		return cover;
	}

	public boolean isCreate() {
		return create;
	}

	public AllRepeatCustomInfoBean getRem() {
		return rem;
	}
}
