/*
 * Declares one callback receiving an action's name and type, field, object id and name.
 */
package com.velnorel.tubaobao.activity.customizable;

public interface ActionCallback {
	public void onAction(String actionName, String actionType, String fieldName, String objectId, String objectName);
}
