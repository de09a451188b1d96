package com.galsalin.passengerapp.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsalin.passengerapp.R;

/**
 * Dialog that shows the terms and conditions page, whose address is the terms_url string.
 */
public class WebViewFragment extends DialogFragment {

    public WebViewFragment() {
        // Required empty public constructor
    }

    /**
     * activity is the screen that shows the dialog. The page needs nothing from it, so it is not
     * kept.
     */
    public static WebViewFragment newInstance(Activity activity) {
        return new WebViewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        WebView webView = (WebView) view.findViewById(R.id.webView);
        // Links followed on the page open inside the dialog, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.terms_url));
        return view;
    }
}
