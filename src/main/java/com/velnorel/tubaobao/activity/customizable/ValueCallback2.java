/*
 * Declares one callback receiving a field's value, name, type and value name.
 */
package com.velnorel.tubaobao.activity.customizable;

public interface ValueCallback2 {
    public void onValue(String fieldValue, String fieldName, String fieldType, String valueName);
}
