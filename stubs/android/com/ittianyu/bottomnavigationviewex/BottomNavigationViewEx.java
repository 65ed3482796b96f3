/*
 * STAND-IN for the BottomNavigationViewEx library (not served by any registry here): the design
 * library's BottomNavigationView with the few extra calls MainActivity makes, done through the
 * view's own settings. Animation cannot be switched off in this version, so enableAnimation only
 * records the wish.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

public class BottomNavigationViewEx extends BottomNavigationView {

    private boolean animationEnabled = true;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx enableAnimation(boolean enable) {
        animationEnabled = enable;
        return this;
    }

    public BottomNavigationViewEx enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
        return this;
    }

    public BottomNavigationViewEx enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        return this;
    }

    public BottomNavigationViewEx setTextVisibility(boolean visible) {
        setLabelVisibilityMode(visible ? LabelVisibilityMode.LABEL_VISIBILITY_LABELED : LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);
        return this;
    }

    /**
     * Sizes in dp; the design view takes one size for both sides.
     */
    public BottomNavigationViewEx setIconSize(float width, float height) {
        setItemIconSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.max(width, height),
                getResources().getDisplayMetrics()));
        return this;
    }

    public BottomNavigationViewEx setCurrentItem(int index) {
        setSelectedItemId(getMenu().getItem(index).getItemId());
        return this;
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return (BottomNavigationItemView) ((BottomNavigationMenuView) getChildAt(0)).getChildAt(position);
    }

    public ImageView getIconAt(int position) {
        return (ImageView) getBottomNavigationItemView(position).findViewById(android.support.design.R.id.icon);
    }
}
