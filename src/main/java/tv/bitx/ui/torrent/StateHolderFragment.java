/*
 * Keeps a ScreenModel and ScreenView.ViewState in a retained fragment so they survive Activity
 * recreation. saveState stores both and sets a flag, and hasSavedState tells whether the getters
 * hold saved values or are still null.
 */
package tv.bitx.ui.torrent;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Helper fragment for saving the model part and the view state.
 *
 */
public class StateHolderFragment extends Fragment {
	
	private ScreenModel model;
	private ScreenView.ViewState viewState;
	private boolean stateSaved;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		stateSaved = false;
	}

	
	public void saveState(ScreenModel model, ScreenView.ViewState viewState) {
		this.model = model;
		this.viewState = viewState;
		stateSaved = true;
	}

	
	public boolean hasSavedState() {
		return stateSaved;
	}

	
	public ScreenView.ViewState getViewState() {
		return viewState;
	}

	
	public ScreenModel getModel() {
		return model;
	}

}
