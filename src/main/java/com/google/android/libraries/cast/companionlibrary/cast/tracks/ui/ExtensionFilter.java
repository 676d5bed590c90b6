package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import java.io.File;

/**
 * This class pass the extension of the element to the file filter
 */

public abstract class ExtensionFilter extends Filter {

    public ExtensionFilter(String[] extensions) {
        super(extensions);
    }

    @Override
    protected boolean filterCheck(File file) {
        // Directories always pass the filter
        if(file.isDirectory())
            return true;

        String path = file.getAbsolutePath().toLowerCase();

        for(int i = 0; i<filters.size(); i++) {
            if (path.endsWith(filters.get(i)))
                return true;
        }
        return false;
    }

}
