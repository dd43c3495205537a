package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Plain stand-in for Google App Indexing (a Google service, not served here): the indexed page.
 * Nothing is indexed.
 */
public class Thing {

    public static class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
