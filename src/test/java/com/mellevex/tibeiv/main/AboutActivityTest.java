/*
 * Checks the about, privacy and language screens. About must show a version name containing
 * "1-10-20", and its privacy_policy row must start PrivacyActivity. The privacy screen's WebView
 * must load IConstant.privacyPolicyUrl, and once TestHost.startApi runs, that URL must answer 200
 * with exactly the bytes of the local privacy.html file. The language screen's ic_previous icon
 * must finish it.
 */
package com.mellevex.tibeiv.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.mellevex.tibeiv.IConstant;
import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void aboutShowsTheVersionNameAndOpensPrivacy() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // contains, not equals, because the label may wrap the version name in other text.
        assertTrue(((TextView) about.findViewById(R.id.v_name)).getText().toString().contains("1-10-20"));

        about.findViewById(R.id.privacy_policy).performClick();
        // getNextStartedActivity reads the queued intent, so the target class is checked without
        // launching PrivacyActivity.
        assertEquals(PrivacyActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyLoadsThePolicyPageTheApiServesAndLanguageOpensWithItsLayout() throws Exception {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView webView = (WebView) shadowOf(privacy).getContentView();
        // The shadow records the URL the WebView was asked to load; this part needs no server.
        assertEquals(IConstant.privacyPolicyUrl, shadowOf(webView).getLastLoadedUrl());

        // The policy URL only answers once the API is started, so the fetch below must come after
        // this call.
        TestHost.startApi();
        HttpURLConnection page = (HttpURLConnection) new URL(IConstant.privacyPolicyUrl).openConnection();
        try (InputStream in = page.getInputStream()) {
            assertEquals(200, page.getResponseCode());
            // The whole body is compared, so any byte difference between the served page and the
            // file fails the test.
            assertEquals(Files.readString(Path.of("stubs/server/data/privacy.html")), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
        language.findViewById(R.id.ic_previous).performClick();
        assertTrue(language.isFinishing());
    }
}
