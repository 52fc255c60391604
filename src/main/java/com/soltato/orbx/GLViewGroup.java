/*
 * Lays every child that isn't GONE over the group's whole area, so the children stack on top of
 * each other; all constructors chain to the four-argument one.
 */
package com.soltato.orbx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class GLViewGroup extends ViewGroup {

    public GLViewGroup(Context context) {
        this(context, null);
    }

    public GLViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GLViewGroup(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public GLViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            // l, t, r and b are in the parent's coordinates, so r - l and b - t give the group's
            // own size: l=100, r=600 gives each child a width of 500.
            if (child.getVisibility() != GONE)
                child.layout(0, 0, r - l, b - t);
        }
    }
}
