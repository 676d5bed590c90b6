package org.videolan.vlc.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.orsdk.offersrings.main.OffersRingSdk;

import org.videolan.vlc.gui.rss.RssListFragment;
import org.videolan.vlc.gui.rss.RssTorrentListFragment;

import tv.bitx.media.R;

/**
 * The launcher screen: starts the retained initialization fragment and shows the RSS feeds.
 */
public class MainActivity extends AppCompatActivity implements InitializationTaskFragment.SdkLoadedListener {

    private static final String INITIALIZATION_TAG = "initialization";

    private OffersRingSdk offersRingSdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(INITIALIZATION_TAG) == null) {
            fragmentManager.beginTransaction().add(new InitializationTaskFragment(), INITIALIZATION_TAG).commit();
        }
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.fragment_placeholder, new RssListFragment(), "rssList").commit();
        }
    }

    /**
     * Shows a secondary screen over the feeds list, with the way back: "torrentList" is a feed's
     * items (RssTorrentListFragment). Returns the fragment shown, or null for an unknown tag.
     */
    public Fragment showSecondaryFragment(String fragmentTag, Bundle args) {
        Fragment fragment;
        if ("torrentList".equals(fragmentTag)) {
            fragment = new RssTorrentListFragment();
        } else {
            return null;
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_placeholder, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit();
        return fragment;
    }

    @Override
    public void onAdsSdkLoaded(OffersRingSdk sdk) {
        offersRingSdk = sdk;
    }
}
