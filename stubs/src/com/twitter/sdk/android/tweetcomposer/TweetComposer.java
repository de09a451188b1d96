/* Stand-in for Twitter Kit's TweetComposer (tweet-composer, not served): the Fabric kit that
 * composes a tweet. Its Builder opens Twitter's web composer with the text, as the library does
 * when the Twitter app is not installed. */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class TweetComposer extends Kit {

    public static class Builder {

        private final Context mContext;
        private String mText = "";

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        /** Fabric must have been started with a TweetComposer. */
        public void show() {
            if (Fabric.getKit(TweetComposer.class) == null) {
                throw new IllegalStateException("Must start Fabric with TweetComposer before showing a composer");
            }
            try {
                String text = URLEncoder.encode(mText, "UTF-8").replace("+", "%20");
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text=" + text)));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
