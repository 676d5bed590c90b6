/*
 * An ImageView whose measured height is forced to its measured width divided by 1.78, after the
 * normal measuring pass.
 */
package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *  Inner image of the folder Item, class created to change the default onMeasure method
 */

public class InnerImageView extends ImageView {
    public InnerImageView(Context context) {
        super(context);
    }

    public InnerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InnerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height ignores heightMeasureSpec; e.g. a measured width of 400 px gives (int)(400 /
        // 1.78) = 224 px.
        setMeasuredDimension(getMeasuredWidth(), (int)(getMeasuredWidth() / 1.78));
    }
}
