package com.velnorel.tubaobao.model.crm;

/**
 * 流程阶段Bean
 */
public class WorkFlowBean {
	/**
	 * 流程阶段名
	 */
	private String stepName;
	/**
	 * 流程Id
	 */
	private String flowId;
	/**
	 * 流程阶段ID
	 */
	private String flowStepId;
	/**
	 * 电脑端布局
	 */
	private String layout;
	/**
	 * 手机端布局
	 */
	private String mobileLayout;
	/**
	 * 类型
	 */
	private int actionType;
	/**
	 * 实体类型
	 */
	private String entityName;
	/**
	 * 实体显示名
	 */
	private String entityLabel;
	/**
	 * 状态
	 */
	private int state;
	/**
	 * 流程跟踪历史ID
	 */
	private String workFlowHistoryId;
	/**
	 * 流程所绑在对象的ID
	 */
	private String objectId;

	/**
	 * 流程所绑在对象的名称
	 */
	private String objectLabel;
	/**
	 * 关联Id
	 */
	private String relativeId;
	/**
	 * 是否显示详情
	 */
	private boolean showDetail;
	/**
	 * 为空时显示默认值
	 */
	private boolean showDefaultValueWhenEmpty;
	/**
	 * 支持跳过前几步
	 */
	private boolean supportSkipFrontStep;
	/**
	 * 是否返回前几步
	 */
	private boolean returnFrontStep;

	/**
	 * @param stepName
	 *            the stepName to set
	 */
	public void setStepName(String stepName) {
		// No setter in this bean checks its input. Null and empty strings are stored as given,
		// unset ints read 0 and unset booleans read false.
		this.stepName = stepName;
	}

	/**
	 * @return the stepName
	 */
	public String getStepName() {
		return stepName;
	}

	/**
	 * @param flowStepId
	 *            the flowStepId to set
	 */
	public void setFlowStepId(String flowStepId) {
		this.flowStepId = flowStepId;
	}

	/**
	 * @return the flowStepId
	 */
	public String getFlowStepId() {
		return flowStepId;
	}

	/**
	 * @param flowId
	 *            the flowId to set
	 */
	public void setFlowId(String flowId) {
		// flowId is a String here, while WorkFlow keeps its id as a FlowId holding an int
		// typeCode. Nothing here converts between them.
		this.flowId = flowId;
	}

	/**
	 * @return the flowId
	 */
	public String getFlowId() {
		return flowId;
	}

	/**
	 * @param layout
	 *            the layout to set
	 */
	public void setLayout(String layout) {
		// layout is for the PC side and mobileLayout for the mobile side. Setting one leaves the
		// other unchanged.
		this.layout = layout;
	}

	/**
	 * @return the layout
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * @param mobileLayout
	 *            the mobileLayout to set
	 */
	public void setMobileLayout(String mobileLayout) {
		this.mobileLayout = mobileLayout;
	}

	/**
	 * @return the mobileLayout
	 */
	public String getMobileLayout() {
		return mobileLayout;
	}

	/**
	 * @param actionType
	 *            the actionType to set
	 */
	public void setActionType(int actionType) {
		// actionType has no range check. Since 0 is also the unset default, an unset value cannot
		// be told apart from an explicit 0 here.
		this.actionType = actionType;
	}

	/**
	 * @return the actionType
	 */
	public int getActionType() {
		return actionType;
	}

	/**
	 * @param entityName
	 *            the entityName to set
	 */
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * @return the entityName
	 */
	public String getEntityName() {
		return entityName;
	}

	/**
	 * @param entityLabel
	 *            the entityLabel to set
	 */
	public void setEntityLabel(String entityLabel) {
		this.entityLabel = entityLabel;
	}

	/**
	 * @return the entityLabel
	 */
	public String getEntityLabel() {
		return entityLabel;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public void setState(int state) {
		// The same holds for state: no range check, and 0 also means never set.
		this.state = state;
	}

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * @param workFlowHistoryId
	 *            the workFlowHistoryId to set
	 */
	public void setWorkFlowHistoryId(String workFlowHistoryId) {
		this.workFlowHistoryId = workFlowHistoryId;
	}

	/**
	 * @return the workFlowHistoryId
	 */
	public String getWorkFlowHistoryId() {
		return workFlowHistoryId;
	}

	/**
	 * @param objectId
	 *            the objectId to set
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/**
	 * @return the objectId
	 */
	public String getObjectId() {
		return objectId;
	}

	/**
	 * @param objectLabel
	 *            the objectLabel to set
	 */
	public void setObjectLabel(String objectLabel) {
		this.objectLabel = objectLabel;
	}

	/**
	 * @return the objectLabel
	 */
	public String getObjectLabel() {
		return objectLabel;
	}

	/**
	 * @param relativeId
	 *            the relativeId to set
	 */
	public void setRelativeId(String relativeId) {
		this.relativeId = relativeId;
	}

	/**
	 * @return the relativeId
	 */
	public String getRelativeId() {
		return relativeId;
	}

	/**
	 * @param showDetail
	 *            the showDetail to set
	 */
	public void setShowDetail(boolean showDetail) {
		this.showDetail = showDetail;
	}

	/**
	 * @return the showDetail
	 */
	public boolean isShowDetail() {
		return showDetail;
	}

	/**
	 * @param showDefaultValueWhenEmpty
	 *            the showDefaultValueWhenEmpty to set
	 */
	public void setShowDefaultValueWhenEmpty(boolean showDefaultValueWhenEmpty) {
		this.showDefaultValueWhenEmpty = showDefaultValueWhenEmpty;
	}

	/**
	 * @return the showDefaultValueWhenEmpty
	 */
	public boolean isShowDefaultValueWhenEmpty() {
		return showDefaultValueWhenEmpty;
	}

	/**
	 * @param supportSkipFrontStep
	 *            the supportSkipFrontStep to set
	 */
	public void setSupportSkipFrontStep(boolean supportSkipFrontStep) {
		this.supportSkipFrontStep = supportSkipFrontStep;
	}

	/**
	 * @return the supportSkipFrontStep
	 */
	public boolean isSupportSkipFrontStep() {
		return supportSkipFrontStep;
	}

	/**
	 * @param returnFrontStep
	 *            the returnFrontStep to set
	 */
	public void setReturnFrontStep(boolean returnFrontStep) {
		this.returnFrontStep = returnFrontStep;
	}

	/**
	 * @return the returnFrontStep
	 */
	public boolean returnFrontStep() {
		// Named returnFrontStep() rather than isReturnFrontStep(), so JavaBeans-style
		// introspection does not treat it as this flag's getter.
		return returnFrontStep;
	}

}
