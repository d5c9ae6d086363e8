/*
 * Welcome screen shown before the main screen. It turns the privacy and terms labels into
 * underlined links that open their own activities, and startApp records first_run in
 * AppPreferences, opens HomeActivity and finishes so the back key does not return here.
 */
package com.valsalix.gamebooster.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valsalix.gamebooster.R;

import unnamed.AppPreferences;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

public class FirstScreenActivity extends AppCompatActivity {
    private void openPrivacyPolicy(View view) {
        startActivity(new Intent(this, PrivacyPolicyActivity.class));
    }

    private void openTermsOfService(View view) {
        startActivity(new Intent(this, TermsOfServiceActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_screen);
        // Builds a small HTML fragment so the label is underlined and coloured with the int value
        // of R.color.white; HtmlCompat.fromHtml then turns it into spans.
        final String privacy = " <u><font color='" + ContextCompat.getColor(this, R.color.white) + "'>"
                + getString(R.string.privacy_policy) + "</font></u>";
        final String terms = " <u><font color='" + ContextCompat.getColor(this, R.color.white) + "'>"
                + getString(R.string.terms_of_service) + "</font></u>";
        final TextView tvPrivacy = findViewById(R.id.tvPrivacy);
        tvPrivacy.setText(HtmlCompat.fromHtml(privacy, 0), TextView.BufferType.SPANNABLE);
        tvPrivacy.setOnClickListener((View view) -> {
            openPrivacyPolicy(view);
        });

        final TextView tvTerms = findViewById(R.id.tvTerms);
        tvTerms.setText(HtmlCompat.fromHtml(terms, 0), TextView.BufferType.SPANNABLE);
        tvTerms.setOnClickListener((View view) -> {
            openTermsOfService(view);
        });

    }

    /**
     * Public and takes a View so it can serve as a click handler; finish() removes this screen
     * from the back stack.
     */
    public void startApp(View view) {
        AppPreferences.getInstance(this).putBoolean("first_run", true);
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
