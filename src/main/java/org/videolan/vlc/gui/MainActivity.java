package org.videolan.vlc.gui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.orsdk.offersrings.main.OffersRingSdk;

import tv.bitx.media.R;

/**
 * The launcher screen: starts the retained initialization fragment and holds the content
 * container.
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
    }

    @Override
    public void onAddsSdkLoaded(OffersRingSdk sdk) {
        offersRingSdk = sdk;
    }
}
