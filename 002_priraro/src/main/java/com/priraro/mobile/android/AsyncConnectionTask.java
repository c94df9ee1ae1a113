/*
 * Commits exactly one ConnectionPreferences on a background thread and returns commit's result.
 */
package com.priraro.mobile.android;

public class AsyncConnectionTask extends MagnetAsyncTask<ConnectionPreferences, Void, Boolean> {

    @Override
    public Boolean doInBackground(final ConnectionPreferences... preferences) {
        // Zero or several sets are rejected instead of committing only the first one.
        if (preferences.length != 1) {
            throw new IllegalArgumentException("Only one set of preferences/connection is allowed");
        }
        return preferences[0].commit();
    }
}
