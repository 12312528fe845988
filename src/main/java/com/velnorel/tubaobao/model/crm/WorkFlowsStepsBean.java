/*
 * Pairs a WorkFlow definition with the list of its step beans; both are set and read as given,
 * with no copying or checks.
 */
package com.velnorel.tubaobao.model.crm;

import java.util.List;

/**
 * 流程阶段
 */
public class WorkFlowsStepsBean {
	
	private WorkFlow workFlow;
	
	private List<WorkFlowBean> workFlowSteps;
	
	public void setWorkFlow(WorkFlow workFlow) {
		this.workFlow = workFlow;
	}

	public WorkFlow getWorkFlow() {
		return workFlow;
	}

	public void setWorkFlowSteps(List<WorkFlowBean> workFlowSteps) {
		this.workFlowSteps = workFlowSteps;
	}

	public List<WorkFlowBean> getWorkFlowSteps() {
		return workFlowSteps;
	}
}
