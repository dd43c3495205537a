package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Plain stand-in for Google App Indexing (a Google service, not served here): starting and ending an
 * action reach no index.
 */
public final class AppIndex {
    public static final String API = "AppIndex.API";

    private AppIndex() {
    }

    public static final class AppIndexApi {
        private AppIndexApi() {
        }

        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
