package com.velnorel.tubaobao.layout.components.customizable;

import java.util.List;

/**
 * A customizable layout json models.
 * 
 */
public class CustomizableLayout {
	
	/**
	 * true for view type mainEntity, false for detailEntity.
	 */
	private boolean isMainEntity;
	
	/**
	 * the detail entity is using if isMainEntity == false.
	 */
	private String detailEntityName;

	/**
	 * the detail entity's id field name.
	 */
	private String detailIdFieldName;
	
	/**
	 * This stays null until setSections is called. toString prints it as it is.
	 */
	private List<CustomizableLayoutSection> sections;

	public boolean isMainEntity() {
		return isMainEntity;
	}

	public void setMainEntity(boolean isMainEntity) {
		this.isMainEntity = isMainEntity;
	}

	public String getDetailEntityName() {
		return detailEntityName;
	}

	public void setDetailEntityName(String detailEntityName) {
		this.detailEntityName = detailEntityName;
	}

	public String getDetailIdFieldName() {
		return detailIdFieldName;
	}

	public void setDetailIdFieldName(String detailIdFieldName) {
		this.detailIdFieldName = detailIdFieldName;
	}

	public List<CustomizableLayoutSection> getSections() {
		return sections;
	}

	public void setSections(List<CustomizableLayoutSection> sections) {
		this.sections = sections;
	}

	@Override
	public String toString() {
		// All four fields are printed for logging, including null ones.
		return "CustomizableLayout [isMainEntity=" + isMainEntity
				+ ", detailEntityName=" + detailEntityName
				+ ", detailIdFieldName=" + detailIdFieldName + ", sections="
				+ sections + "]";
	}
	
}
