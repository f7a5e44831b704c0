package com.obrovio.repsoltrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.test.core.app.ApplicationProvider;

import com.obrovio.core.activities.AmplusActivity;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherLeadsToTheLoginPage() throws Exception {
        // Robolectric's WebView loads nothing. The shadow only records the last URL passed in.
        AmplusActivity amplus = StartApp.launch(false);

        WebView webView = StartApp.findWebView(amplus.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals(Global.getLoginUrl(), url);
        // The login page must exist under the data dir, so launch has to copy the page files there
        // before loading.
        File login = new File(Path.getDataDir(), "lib/layout/screens/v2/loginscreen.html");
        assertTrue(login + " not copied", login.isFile());
        assertEquals(url, ("file://" + login.getPath()).toLowerCase());
    }

    @Test
    public void termsMustBeAcceptedOnceBeforeTheAppStarts() {
        Application app = ApplicationProvider.getApplicationContext();
        ConditionsActivity terms = Robolectric.buildActivity(ConditionsActivity.class).setup().get();
        WebView page = terms.findViewById(R.id.webView);
        View acceptBar = terms.findViewById(R.id.layout_bottom);
        assertEquals("file:///android_asset/" + terms.getString(R.string.conditions_page), shadowOf(page).getLastLoadedUrl());
        // Until the end of the page is reached, the accept bar stays hidden and nothing else is
        // started.
        assertEquals(View.GONE, acceptBar.getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());

        page.scrollTo(0, 1); // the end of the page: Robolectric's WebView has no content height
        assertEquals(View.VISIBLE, acceptBar.getVisibility());
        terms.findViewById(R.id.button_ok).performClick();
        // Acceptance is stored under "conditions_accepted", which the second launch below relies
        // on.
        assertTrue(PreferencesManager.getBooleanPreference(app, "conditions_accepted", false));
        assertStartsMainActivityAndFinishes(terms);

        // Once the terms are accepted, a new launch loads no page and goes straight on to
        // MainActivity.
        ConditionsActivity again = Robolectric.buildActivity(ConditionsActivity.class).setup().get();
        assertNull(shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadedUrl());
        assertStartsMainActivityAndFinishes(again);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call checks only the next
     * start not yet seen.
     */
    private static void assertStartsMainActivityAndFinishes(ConditionsActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
