package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 *  Class used to listen to the clicks on the element in the GridView
 */

public class BrowserGridViewItemClickListener implements AdapterView.OnItemClickListener {
    // Saves the current gridView
    private GridView gridView;
    // Save the current GridViewAdapter
    private BrowserGridViewAdapter adapter;

    /**
     * Constructor that creates a default listener and sets the variables.
     * @param gridView is the current GridView
     *
     */
    public BrowserGridViewItemClickListener(GridView gridView) {
        this.gridView = gridView;
        this.adapter = (BrowserGridViewAdapter) gridView.getAdapter();
    }

    /**
     * This method is triggered when user click any element of the grid view, clicking ".." folder places you here
     *
     * @param parent: gridView parent
     * @param view: View of item that was clicked
     * @param position: Position of item clicked
     * @param id: Item's id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.changeContent(position, gridView);
    }
}
