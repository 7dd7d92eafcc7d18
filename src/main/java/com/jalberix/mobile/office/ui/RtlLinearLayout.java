package com.jalberix.mobile.office.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that hands its children to the measuring pass in reverse order;
 * outside of onMeasure the children are returned in their normal order.
 */
public class RtlLinearLayout extends LinearLayout{

    public RtlLinearLayout(Context context) {
        super(context);
    }

    public RtlLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RtlLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RtlLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * true only while onMeasure runs
     */
    private boolean measuring = false;

    @Override
    public View getChildAt(int index) {
        // While measuring, index i maps to the child at count-1-i, so with 3 children index 0
        // returns child 2 and index 2 returns child 0. Any other caller sees the normal order.
        return measuring? super.getChildAt(getChildCount()-1-index) : super.getChildAt(index) ;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The flag is set before and cleared after the super call, so only the measure pass gets
        // the reversed order.
        measuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuring = false;
    }


}
