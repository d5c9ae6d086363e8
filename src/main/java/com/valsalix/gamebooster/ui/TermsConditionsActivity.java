package com.valsalix.gamebooster.ui;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.valsalix.gamebooster.R;

import unnamed.ActionBarCompat;
import unnamed.BaseAppCompatActivity;

/**
 * Static terms screen. Its toolbar arrow closes it.
 */
public class TermsConditionsActivity extends BaseAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conditions);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBarCompat actionBar = getActionBarCompat();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // The up arrow only finishes this activity and does not start a parent screen.
        toolbar.setNavigationOnClickListener(view -> onBackClicked(view));
    }

    private void onBackClicked(final View view) {
        finish();
    }
}
