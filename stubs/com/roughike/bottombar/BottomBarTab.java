/*
 * Stand-in for the BottomBar library's BottomBarTab: a tab with its id and title, marked selected
 * while it is the bar's current tab.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BottomBarTab extends TextView {

    public BottomBarTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
