// A small stand-in for the SlidingMenu library, which no registry serves (a menu view over the content, shown by toggle).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Holds the content taken from the activity and, above it on the side set by setMode, a frame for
 * the menu view. The frame is as wide as this layout less the behind offset and stays hidden
 * until toggle shows it. Touch modes, shadow and fade are kept as set; nothing reads them here.
 */
public class SlidingMenu extends RelativeLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout behind;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowWidth;
    private int shadowDrawableRes;
    private int behindOffset;
    private float fadeDegree;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setMode(LEFT);
    }

    /**
     * LEFT or RIGHT: the side of the screen the menu shows on.
     */
    public void setMode(int mode) {
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        lp.addRule(ALIGN_PARENT_LEFT, mode == LEFT ? TRUE : 0);
        lp.addRule(ALIGN_PARENT_RIGHT, mode == RIGHT ? TRUE : 0);
        behind.setLayoutParams(lp);
    }

    /**
     * The colour goes behind the menu only, so the content keeps the window's background.
     */
    @Override
    public void setBackgroundColor(int color) {
        behind.setBackgroundColor(color);
    }

    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowDrawableRes = resId;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * Moves every view of the activity's content frame into this layout, under the menu, and puts
     * this layout in the frame's place. A second menu attached later takes the first one in the
     * same way.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int i = 0;
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            addView(child, i++);
        }
        content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Replaces the menu view; it is taken from any parent it still has.
     */
    public void setMenu(View menu) {
        behind.removeAllViews();
        if (menu.getParent() != null) {
            ((ViewGroup) menu.getParent()).removeView(menu);
        }
        behind.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public boolean isMenuShowing() {
        return behind.getVisibility() == View.VISIBLE;
    }

    /**
     * Hides a shown menu, or shows a hidden one: onOpen fires before it shows, onOpened after.
     */
    public void toggle() {
        if (isMenuShowing()) {
            behind.setVisibility(View.GONE);
            return;
        }
        if (openListener != null) {
            openListener.onOpen();
        }
        behind.setVisibility(View.VISIBLE);
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        behind.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
