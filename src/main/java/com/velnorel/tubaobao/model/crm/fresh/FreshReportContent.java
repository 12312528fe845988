package com.velnorel.tubaobao.model.crm.fresh;

/**
 * The content of a day, week or month report, sent as JSON: the summary of the period and the plan
 * for the next.
 */
public class FreshReportContent {

	private String sumUp;
	private String plan;

	public String getSumUp() {
		return sumUp;
	}

	public void setSumUp(String sumUp) {
		this.sumUp = sumUp;
	}

	public String getPlan() {
		return plan;
	}

	public void setPlan(String plan) {
		this.plan = plan;
	}
}
