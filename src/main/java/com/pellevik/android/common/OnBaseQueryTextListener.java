/*
 * A SearchView query listener that, on submit, interrupts searchThread if it is set and not
 * already interrupted, then starts searchThread; text changes are ignored.
 */
package com.pellevik.android.common;

import androidx.appcompat.widget.SearchView;

public class OnBaseQueryTextListener implements SearchView.OnQueryTextListener {

    private static final long WAIT_TIME = 750;
    private Thread searchThread;

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (searchThread != null && !searchThread.isInterrupted()) {
            searchThread.interrupt();
        }

        searchThread.start();
        // Returning false lets the SearchView carry on with its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        return false;
    }
}
