/*
 * Stand-in for the BottomBar library (com.roughike:bottom-bar is not served): a row of the
 * BottomBarTab views declared inside it in the layout. One tab is selected at a time; selecting
 * one calls the listener with its id.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private int selectedTabId = NO_ID;
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getTabCount(); i++) {
            getTabAtPosition(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View tab) {
                    if (tab.getId() != selectedTabId) {
                        selectTab(tab.getId());
                    }
                }
            });
        }
        if (getTabCount() > 0) {
            selectedTabId = getTabAtPosition(0).getId();
        }
    }

    public void setDefaultTab(int tabId) {
        selectedTabId = tabId;
    }

    public int getTabCount() {
        return getChildCount();
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }

    /** The listener is called at once with the selected tab, as the library does. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        selectTab(selectedTabId);
    }

    private void selectTab(int tabId) {
        selectedTabId = tabId;
        for (int i = 0; i < getTabCount(); i++) {
            getTabAtPosition(i).setSelected(getTabAtPosition(i).getId() == tabId);
        }
        if (listener != null) {
            listener.onTabSelected(tabId);
        }
    }
}
