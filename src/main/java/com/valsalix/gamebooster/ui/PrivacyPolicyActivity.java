/*
 * Shows the privacy policy URL in a WebView under a toolbar whose up arrow finishes the activity.
 * finish is overridden, so every exit gets the slide transition.
 */
package com.valsalix.gamebooster.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.R;

import java.util.Objects;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private WebView webView;

    private void onNavigateBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener((View view) -> {
            onNavigateBack(view);
        });
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getString(R.string.link_policy));
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after finish, where it applies.
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
    }
}
