package tv.bitx.media;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.videolan.vlc.gui.AboutFragment;

/**
 * Hosts AboutFragment in a full-screen container built in code, offset below the action bar.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The container is built on every start, and a recreated activity restores its fragment
        // into it.
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setId(R.id.framelayout);
        TypedValue typedValue = new TypedValue();
        int paddingTop = 0;
        // Top padding is the theme's action bar height; if the attribute does not resolve, the
        // padding stays 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            paddingTop = TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());
        }
        frameLayout.setPadding(0, paddingTop, 0, 0);
        addContentView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a fresh start adds the fragment, so it is added once per activity instance.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction()
                    .add(frameLayout.getId(), new AboutFragment())
                    .commit();
        }
    }
}
