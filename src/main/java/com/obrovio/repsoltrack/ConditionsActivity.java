/*
 * Shows the conditions page once and lets the user accept it before MainActivity opens. The accept
 * bar stays hidden until the ScrollWebView reports that the user has scrolled near the bottom.
 * Acceptance is saved as a preference, so later launches go straight to MainActivity.
 */
package com.obrovio.repsoltrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.obrovio.core.managers.PreferencesManager;

public class ConditionsActivity extends AppCompatActivity implements ScrollWebView.OnBottomReachedListener {

    private final String PREF_CONDITIONS_ACCEPTED = "conditions_accepted";

    private LinearLayout mBottomLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conditions);

        // Defaults to false, so the first launch shows the conditions.
        boolean conditionsAccepted = PreferencesManager.getBooleanPreference(this, PREF_CONDITIONS_ACCEPTED, false);
        if (conditionsAccepted) {
            openMainActivity();
        } else {
            initScreen();
        }
    }

    private void initScreen() {
        WebView webView = (ScrollWebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getConditionsFilePath());
        ((ScrollWebView) webView).setOnBottomReachedListener(this, 10); // distance in pixels

        Button buttonOk = findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkButtonClick();
            }
        });

        mBottomLayout = findViewById(R.id.layout_bottom);
        // Hidden so the conditions can't be accepted before the user scrolls down to the end.
        mBottomLayout.setVisibility(View.GONE);
    }

    /**
     * Runs on every scroll change near the bottom, so it can run many times; making the bar
     * visible again changes nothing.
     */
    @Override
    public void onBottomReached(View webView) {
        // show what's at the bottom
        mBottomLayout.setVisibility(View.VISIBLE);
    }

    private void onOkButtonClick() {
        // Saved before leaving, so the next onCreate takes the accepted branch.
        PreferencesManager.putBooleanPreference(this, PREF_CONDITIONS_ACCEPTED, true);
        openMainActivity();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return to it.
        finish();
    }

    private String getConditionsFilePath() {
        String fileName = getString(R.string.conditions_page);
        return "file:///android_asset/" + fileName;
    }

}
