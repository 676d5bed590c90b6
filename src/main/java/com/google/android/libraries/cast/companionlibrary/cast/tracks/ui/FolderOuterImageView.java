package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Outer image of the folder Item, class created to change the default onMeasure method,
 * the height is the width divided by 1.16
 */

public class FolderOuterImageView extends ImageView {
    public FolderOuterImageView(Context context) {
        super(context);
    }

    public FolderOuterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FolderOuterImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), (int)(getMeasuredWidth() / 1.16));
    }
}
