/*
 * Shows a disclosure screen before asking for background location access and reports the outcome
 * to the caller. Allow starts the request. Skip closes the screen, and so does any answer to the
 * request. RESULT_OK is set only when the request is granted. A text link opens the privacy policy
 * address held in the string resources.
 */
package com.obrovio.core.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obrovio.core.R;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.PermissionHelper;
import com.obrovio.core.util.UIHelper;

public class LocationDisclosureActivity extends AppCompatActivity {

    private static final int CODE_PERMISSION_BACKGROUND_LOCATION = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_disclosure);

        // finish() does not end onCreate, so the listeners below are still set. The activity just
        // closes when the status helper returns 2.
        if (PermissionHelper.getPermissionStatus(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == 2) {
            finish();
        }

        findViewById(R.id.button_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestBackgroundLocationPermission(CODE_PERMISSION_BACKGROUND_LOCATION);
            }
        });
        findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textPrivacyPolicy = findViewById(R.id.text_privacy_policy);
        // The underline flag is OR-ed into the current paint flags, so the flags already set stay
        // set.
        textPrivacyPolicy.setPaintFlags(textPrivacyPolicy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                // Opened with ACTION_VIEW, so whichever app handles the address displays it.
                i.setData(Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(i);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CODE_PERMISSION_BACKGROUND_LOCATION) {
            // Without a grant no result is set, and the caller receives the default cancelled
            // result.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_OK);
            }
            finish();
        }
        // Logged for every request code, including codes this activity does not handle.
        Global.logPermission(permissions, grantResults);
    }

    private void requestBackgroundLocationPermission(int requestCode) {
        // Dialog texts come from LanguageManager, not string resources. The denied dialog's
        // Continue asks again with the same code, its Cancel has no listener, and no never-ask
        // dialog is passed.
        PermissionHelper.requestPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                requestCode,
                UIHelper.createConfirmDialog(
                        this,
                        LanguageManager.getText("DeniedBackgroundLocationPermissionTitle"),
                        LanguageManager.getText("DeniedBackgroundLocationPermissionMessage"),
                        LanguageManager.getText("Continue"),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                PermissionHelper.requestPermission(LocationDisclosureActivity.this, Manifest.permission.ACCESS_BACKGROUND_LOCATION, requestCode);
                            }
                        },
                        LanguageManager.getText("Cancel"),
                        null),
                null);
    }
}
