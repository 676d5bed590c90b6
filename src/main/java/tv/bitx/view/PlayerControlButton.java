/*
 * Tints an image button with a colour that follows its drawable state. The colour list comes from
 * the first styled attribute or from setColorFilter(ColorStateList). Each drawable state change
 * looks up the colour for the current state and applies it as a plain colour filter.
 */
package tv.bitx.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import tv.bitx.media.R;

public class PlayerControlButton extends ImageButton {
    /**
     * Stays null when built with only a Context, or when the attribute is absent, until a list is
     * set through setColorFilter.
     */
    private ColorStateList colorStateList;

    public PlayerControlButton(Context context) {
        super(context);
    }

    public PlayerControlButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadColorStateList(context, attrs, 0);
    }

    public PlayerControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadColorStateList(context, attrs, defStyleAttr);
    }

    private void loadColorStateList(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayerControlButton, defStyleAttr, 0);
        // Index 0 is the first attribute of the PlayerControlButton styleable, and null comes back
        // when the attribute is not set.
        colorStateList = typedArray.getColorStateList(0);
        typedArray.recycle();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful gives one colour for every state, so it is not re-applied on
        // each change.
        if (colorStateList != null && colorStateList.isStateful())
            updateColorFilter();
    }

    public void setColorFilter(ColorStateList colorStateList) {
        this.colorStateList = colorStateList;
        // A state with no entry in the list yields 0 as the filter colour.
        super.setColorFilter(colorStateList.getColorForState(getDrawableState(), 0));
    }

    private void updateColorFilter() {
        // This calls the int overload inherited from ImageView, so the stored list is kept as is.
        setColorFilter(colorStateList.getColorForState(getDrawableState(), 0));
    }
}
