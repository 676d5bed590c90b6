/*
 * Image view whose measured height is always its measured width divided by 1.78, truncated to an
 * int.
 */
package tv.bitx.chromecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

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
        // For example, a width of 356 px gives a height of 200 px, whatever height the layout
        // requested.
        setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() / 1.78));
    }

}
