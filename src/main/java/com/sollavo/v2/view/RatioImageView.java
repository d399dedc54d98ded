package com.sollavo.v2.view;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Drawee whose height follows its width by the image ratio (width / height), unless it is told to
 * keep the size its layout measures.
 */
public class RatioImageView extends SimpleDraweeView {

    private float mImageRatio;
    private boolean mUseMeasuredDimension;

    public RatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void useMeasuredDimention(boolean use) {
        mUseMeasuredDimension = use;
        requestLayout();
    }

    public void setImageRatio(float ratio) {
        // An exact float comparison means setting the same ratio again costs no layout pass.
        if (mImageRatio != ratio) {
            mImageRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A ratio of 0 (the default) or below falls back to normal measuring, which also avoids
        // dividing by zero.
        if (mUseMeasuredDimension || mImageRatio <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // heightMeasureSpec is ignored here. For example, width 300 at ratio 1.5 gives a
            // height of 200.
            setMeasuredDimension(width, Math.round(width / mImageRatio));
        }
    }
}
