/*
 * A spinner that reports when its picker opens and closes to one optional listener. A click marks
 * it opened and calls onSpinnerOpened before the picker is shown. The next time the window regains
 * focus while it is marked opened, it is treated as closed and onSpinnerClosed is called. The
 * selected view it hands out has its child views hidden.
 */
package tv.bitx.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

public class SubtitlesSpinner extends Spinner {
    private OnSpinnerOpenStateChangedListener openStateListener;
    /**
     * Set by performClick and cleared by performClosedEvent. Focus changes only send a close event
     * while this is true, so a focus gain without an earlier click sends none.
     */
    private boolean opened = false;

    public SubtitlesSpinner(Context context) {
        super(context);
    }

    public SubtitlesSpinner(Context context, int mode) {
        super(context, mode);
    }

    public SubtitlesSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitlesSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SubtitlesSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SubtitlesSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode) {
        super(context, attrs, defStyleAttr, defStyleRes, mode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public SubtitlesSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, defStyleRes, mode, popupTheme);
    }

    @Override
    public boolean performClick() {
        // The listener is called before the superclass shows the picker, so onSpinnerOpened runs
        // while the spinner is still closed.
        opened = true;
        if (openStateListener != null)
            openStateListener.onSpinnerOpened();

        return super.performClick();
    }

    public void setSpinnerOpenStateChangedListener(OnSpinnerOpenStateChangedListener spinnerOpenStateChangedListener) {
        openStateListener = spinnerOpenStateChangedListener;
    }

    /**
     * Public so callers can force a close. It calls the listener even when the spinner was not
     * marked opened.
     */
    public void performClosedEvent() {
        opened = false;
        if (openStateListener != null)
            openStateListener.onSpinnerClosed();
    }

    public boolean hasBeenOpened() {
        return opened;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Focus is only checked on gain: if the picker took focus, getting it back means the
        // picker has gone.
        if (hasBeenOpened() && hasWindowFocus) {
            performClosedEvent();
        }
    }

    public interface OnSpinnerOpenStateChangedListener {
        void onSpinnerOpened();

        void onSpinnerClosed();
    }

    @Override
    public View getSelectedView() {
        // Each call hides every child of the row, using INVISIBLE rather than GONE so the row
        // keeps its size.
        View result = super.getSelectedView();
        if (result instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) result;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++)
                group.getChildAt(i).setVisibility(View.INVISIBLE);
        }
        return result;
    }

}
