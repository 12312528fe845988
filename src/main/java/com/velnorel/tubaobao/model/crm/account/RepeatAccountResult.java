/*
 * Unwrap with getRem().getData() to reach the duplicate list; rem stays null if it was never set.
 */
package com.velnorel.tubaobao.model.crm.account;

/**
 * 新建时查重的结果，服务器应答中 "repeat" 键下的对象：{"rem": {"data": [...]}}
 */
public class RepeatAccountResult {
	private AllRepeatAccountInfoBean rem;

	public AllRepeatAccountInfoBean getRem() {
		return rem;
	}
}
