/*
 * Holds one workflow's display and behaviour settings. The mobile and PC variants of overflow
 * style, button count and step-button width are kept side by side. A filter condition string,
 * arrow and active flags, and a nested FlowId carrying an integer type code complete it. Every
 * member is a plain getter or setter with no validation, and unset numbers default to 0 and flags
 * to false.
 */
package com.velnorel.tubaobao.model.crm;

public class WorkFlow {

	private FlowId flowId;
	private String entityName;
	private String flowName;
	private String overflowStyleMobile;
	private String overflowStylePC;
	private int buttonNumMobile;
	private int buttonNumPC;
	private int stepButtonWidthMobile;
	private int stepButtonWidthPC;
	private String flowFilterCon;
	private boolean showArrow;
	private boolean active;

	/**
	 * FlowId is an inner, non-static class, so creating one needs an enclosing WorkFlow instance,
	 * as in workFlow.new FlowId().
	 */
	public class FlowId {
		private int typeCode;

		public void setTypeCode(int typeCode) {
			this.typeCode = typeCode;
		}

		public int getTypeCode() {
			return typeCode;
		}
	}

	public void setFlowFilterCon(String flowFilterCon) {
		this.flowFilterCon = flowFilterCon;
	}

	public String getFlowFilterCon() {
		return flowFilterCon;
	}

	public void setOverflowStylePC(String overflowStylePC) {
		this.overflowStylePC = overflowStylePC;
	}

	public String getOverflowStylePC() {
		return overflowStylePC;
	}

	public void setOverflowStyleMobile(String overflowStyleMobile) {
		this.overflowStyleMobile = overflowStyleMobile;
	}

	public String getOverflowStyleMobile() {
		return overflowStyleMobile;
	}

	public void setButtonNumPC(int buttonNumPC) {
		this.buttonNumPC = buttonNumPC;
	}

	public int getButtonNumPC() {
		return buttonNumPC;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getActive() {
		return active;
	}

	public void setShowArrow(boolean showArrow) {
		this.showArrow = showArrow;
	}

	public boolean getShowArrow() {
		return showArrow;
	}

	public void setStepButtonWidthMobile(int stepButtonWidthMobile) {
		this.stepButtonWidthMobile = stepButtonWidthMobile;
	}

	public int getStepButtonWidthMobile() {
		return stepButtonWidthMobile;
	}

	public void setStepButtonWidthPC(int stepButtonWidthPC) {
		this.stepButtonWidthPC = stepButtonWidthPC;
	}

	public int getStepButtonWidthPC() {
		return stepButtonWidthPC;
	}

	public void setFlowId(FlowId flowId) {
		this.flowId = flowId;
	}

	public FlowId getFlowId() {
		return flowId;
	}

	public void setFlowName(String flowName) {
		this.flowName = flowName;
	}

	public String getFlowName() {
		return flowName;
	}

	public void setButtonNumMobile(int buttonNumMobile) {
		this.buttonNumMobile = buttonNumMobile;
	}

	public int getButtonNumMobile() {
		return buttonNumMobile;
	}

}
