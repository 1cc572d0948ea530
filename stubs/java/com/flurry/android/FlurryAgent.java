// Stand-in for Flurry analytics com.flurry.android.FlurryAgent: a session that records nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static class Builder {
        /**
         * Starts nothing here, unlike Flurry, whose build starts its agent with apiKey.
         */
        public void build(Context context, String apiKey) {
        }
    }
}
