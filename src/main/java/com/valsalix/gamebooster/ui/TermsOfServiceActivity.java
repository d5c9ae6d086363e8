/*
 * Shows the EULA page, loaded from the link_eula string resource, in a WebView with JavaScript
 * enabled, under a toolbar whose up arrow closes the screen. The overridden finish plays a
 * slide-right transition on the toolbar exit and on any other path that ends in finish.
 */
package com.valsalix.gamebooster.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.R;

import java.util.Objects;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class TermsOfServiceActivity extends AppCompatActivity {

    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms_of_service);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        // Fails right away with a NullPointerException if the theme provides no support action
        // bar, before the setters below are called.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links that are followed inside this WebView instead of
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.link_eula));
    }

    @Override
    public void finish() {
        super.finish();
        // Calling overridePendingTransition right after finish applies these animations to this
        // activity's exit.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }

    private void onBackClicked(final View view) {
        finish();
    }
}
