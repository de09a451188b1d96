/*
 * Shows a screen of social actions: a Facebook link share, a Twitter compose screen with preset
 * text, and a Facebook Like for the page URL in R.string.facebook_page. onCreate sets up the
 * toolbar with an up arrow, starts the Twitter kits through Fabric, and wires each button.
 * onOptionsItemSelected turns the up arrow into a back press.
 */
package com.galsalin.passengerapp.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.galsalin.passengerapp.R;

import io.fabric.sdk.android.Fabric;

public class ShareActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home button enabled here arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ImageView toolbarLogo = (ImageView) toolbar.findViewById(R.id.imageView_toolbarLogo);

        TwitterAuthConfig authConfig =  new TwitterAuthConfig("consumerKey", "consumerSecret");
        // Fabric is started with TwitterCore and TweetComposer here, before the click handler
        // below builds any tweet composer.
        Fabric.with(this, new TwitterCore(authConfig), new TweetComposer());

        ShareLinkContent facebookContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(getResources().getString(R.string.facebook_page)))
                .build();

        final ShareDialog shareDialog = new ShareDialog(this);

        ImageView button_facebookShare = (ImageView) findViewById(R.id.imageButton_facebookShare);
        button_facebookShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // canShow reports whether the share dialog can present link content; if it cannot,
                // the tap does nothing.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent content;

                    // An empty description string builds a share with only the title and URL;
                    // otherwise the description is added as well.
                    if (getResources()
                            .getString(R.string.facebook_share_content_description).equals("")) {
                        content = new ShareLinkContent.Builder()
                                .setContentTitle(getResources()
                                        .getString(R.string.facebook_share_title))
                                .setContentUrl(Uri.parse(getResources()
                                        .getString(R.string.facebook_page)))
                                .build();
                    } else {
                        content = new ShareLinkContent.Builder()
                                .setContentTitle(getResources()
                                        .getString(R.string.facebook_share_title))
                                .setContentDescription(
                                        getResources()
                                                .getString(R.string.facebook_share_content_description))
                                .setContentUrl(Uri.parse(getResources()
                                        .getString(R.string.facebook_page)))
                                .build();
                    }

                    shareDialog.show(content);
                }
            }
        });

        ImageView imageView_twitterShare =
                (ImageView) findViewById(R.id.imageButton_twitterShare);
        imageView_twitterShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The composer opens with the text from R.string.twitter_share_text.
                final TweetComposer.Builder builder =
                        new TweetComposer.Builder(ShareActivity.this)
                                .text(getResources().getString(R.string.twitter_share_text));

                builder.show();
            }
        });

        final LikeView likeView =
                (LikeView) findViewById(R.id.likeView_facebookLike);
        // The like target is the page URL, typed as a PAGE object.
        likeView.setObjectIdAndType(
                getResources().getString(R.string.facebook_page),
                LikeView.ObjectType.PAGE);

        Button button_likeUsOnFacebook =
                (Button) findViewById(R.id.button_likeUsOnFacebook);
        button_likeUsOnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // callOnClick runs the LikeView's own click action, so this plain button works as
                // the like control.
                likeView.callOnClick();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
