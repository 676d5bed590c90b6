/*
 * Image view whose height follows its width: after the normal measure pass it keeps the measured
 * width and sets the height to the width divided by 1.16, truncated.
 */
package tv.bitx.chromecast;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class FolderOuterImageView extends AppCompatImageView {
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
        // For example, a measured width of 116 px gives a height of 100 px; the height spec passed
        // in is discarded.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / 1.16));
    }
}
