/*
 * Single-method callback contract: implementers receive a View through onAnchorClick.
 */
package com.velnorel.tubaobao.activity;

import android.view.View;

public interface OnPopMenuShowListener {

    public void onAnchorClick(View view);

}
