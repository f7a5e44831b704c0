package com.obrovio.core.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obrovio.core.R;
import com.obrovio.core.activities.ResetPasswordActivity;

/**
 * Settings screen, opened for result (request 1) from the hover tab, the application list (extra
 * "type" 1) or the login page ("type" 0). The result tells AmplusActivity what to do:
 * RESULT_OK closes the app, 2 reloads it, 3 stops the background services and goes back to login.
 * Back returns RESULT_CANCELED (nothing to do).
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * These values must match what AmplusActivity checks. They sit clear of RESULT_OK (-1),
     * RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
     */
    private static final int RESULT_RELOAD = 2;
    private static final int RESULT_LOGOUT = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.button_reload).setOnClickListener(v -> close(RESULT_RELOAD));
        findViewById(R.id.button_exit).setOnClickListener(v -> close(RESULT_OK));

        // On the login page (type 0) there is no session to close; a user who can't log in can ask
        // for a new password there.
        View logout = findViewById(R.id.button_logout);
        // The extra must be put as a short. An int "type" extra would read as the default 0 and
        // show the login-page layout.
        if (getIntent().getShortExtra("type", (short) 0) == 1) {
            logout.setOnClickListener(v -> close(RESULT_LOGOUT));
        } else {
            logout.setVisibility(View.GONE);
            View resetPassword = findViewById(R.id.button_reset_password);
            resetPassword.setVisibility(View.VISIBLE);
            resetPassword.setOnClickListener(v -> startActivity(new Intent(this, ResetPasswordActivity.class)));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit slides out to the right, the same as close().
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void close(int result) {
        // The result must be set before finish() so the caller receives it in onActivityResult.
        setResult(result);
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }
}
