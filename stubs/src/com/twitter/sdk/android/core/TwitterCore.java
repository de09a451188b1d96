/* Stand-in for Twitter Kit's TwitterCore (twitter-core, not served): the Fabric kit that holds the
 * app's Twitter credentials. Nothing signs in here, so they are only kept. */
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig mAuthConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }
}
