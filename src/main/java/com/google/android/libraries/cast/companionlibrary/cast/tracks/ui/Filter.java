/*
 * Keeps a list of filter strings and narrows a File array to the entries that a subclass's
 * filterCheck accepts; with no strings set, the array is returned untouched.
 */
package com.google.android.libraries.cast.companionlibrary.cast.tracks.ui;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
*  Abstract class abstraction of the filter function
*/

public abstract class Filter {
    // Filter list
    protected List<String> filters = new LinkedList<String>();

    public Filter(String[] filters) {
        addFilters(filters);
    }

    protected void clearFilters() {
        filters.clear();
    }

    protected void addFilters(String[] filters) {
        if (filters != null)
            for (String s: filters)
                this.filters.add(s);
    }

    public File[] filter(File[] files) {
        if (filters.size() > 0) {
            int counter=0;
            for(int i=0; i<files.length; i++) {
                // Passing entries are packed to the front of the same array, e.g. [a, b, c] with
                // only b rejected becomes [a, c, c], which is then cut to length 2.
                if(filterCheck(files[i])) { // If the current file/directory matches the filter
                    files[counter] = files[i];
                    counter++;
                }
            }

            files = Arrays.copyOf(files, counter);
        }

        return files;
    }

    protected abstract boolean filterCheck(File file);
}
