/*
 * Flags and field names for one cascade rule, read-only; the two flags are separate booleans, so
 * the reader must check each one.
 */
package com.velnorel.tubaobao.model.crm.lookup;

import java.util.List;

/**
 * 一个级联关系。isMain：所选字段是主字段，associateField是依赖它的字段（主字段变化时清空，
 * 并以"relationField='主字段ID'"过滤其可选记录）；isAssociate：所选字段是关联字段，
 * mainField是要以result的第一项回填的字段
 */
public class CascadeItem {

	private boolean isMain;
	private boolean isAssociate;
	private String mainField;
	private String associateField;
	private String relationField;
	/**
	 * An empty or null list gives no first item, so there is nothing to fill in.
	 */
	private List<CascadeResultItem> result;

	public boolean isMain() {
		return isMain;
	}

	public boolean isAssociate() {
		return isAssociate;
	}

	public String getMainField() {
		return mainField;
	}

	public String getAssociateField() {
		return associateField;
	}

	public String getRelationField() {
		return relationField;
	}

	public List<CascadeResultItem> getResult() {
		return result;
	}
}
