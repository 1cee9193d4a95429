/*
 * Robolectric tests for a WebView screen that is opened by its class name from the
 * activity_000_classes array, the way the launcher starts it. They check the asset page and title
 * it loads. They also check that its WebViewClient turns tel, mailto and sms links into intents,
 * or into toasts when no app takes them, while http and file URLs stay in the view.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website802873Test {

    /** Starts the screen the way the launcher does: by its entry in activity_000_classes. */
    private static Activity openFromLauncherEntry() throws Exception {
        // The test stops at the assertion if this name is missing from the array, before any
        // reflection.
        String name = "net.mivorio.dev528355.app520497.Website802873";
        String[] classes = RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.activity_000_classes);
        assertTrue(java.util.Arrays.asList(classes).contains(name));
        // setup runs create, start and resume, so the page load in the screen's startup has
        // already happened.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
    }

    @Test
    public void opensFromItsEntryAndLoadsItsPage() throws Exception {
        Activity activity = openFromLauncherEntry();
        WebView webView = activity.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Website802873/index.html",
                shadowOf(webView).getLastLoadedUrl());
        assertEquals("Website", activity.getTitle().toString());
        try (InputStream page = activity.getAssets().open("Website802873/index.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            // The page must offer tel and mailto links, the kinds the next tests route.
            assertTrue(html.contains("href=\"tel:") && html.contains("href=\"mailto:"));
        }
    }

    @Test
    public void linksStartTheirAppsAndPagesStayInTheView() throws Exception {
        Activity activity = openFromLauncherEntry();
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // true means the client took the link itself, so an intent must have been started.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1-555-0100"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // "+1-555-0100" yields "+15550100": the dashes are stripped before the dial URI is built.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // mailto links are passed on unchanged.
        assertEquals("mailto:support@example.com", mail.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100?body=Hi"));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The "?body=Hi" query becomes the sms_body extra "Hi".
        assertEquals("Hi", sms.getStringExtra("sms_body"));

        // web pages and the app's own pages are loaded by the WebView itself
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website802873/index.html"));
        // Neither false call started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksNoAppTakesShowTheirToasts() throws Exception {
        Activity activity = openFromLauncherEntry();
        // With this on, startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, and nothing does here; the client still returns true and shows a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebView webView = activity.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.com"));
        assertEquals("No email clients are configured", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
        // sms has no dedicated message and shows the generic one.
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }
}
