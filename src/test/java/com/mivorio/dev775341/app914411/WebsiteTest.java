/*
 * Robolectric tests for the Website687873 screen, which shows an asset page in a WebView. Each
 * test calls open to launch the screen through Device and keep its WebView, the WebView's shadow
 * and its WebViewClient. The tests then call the client, the chrome client, the download listener,
 * menu clicks or key events directly. They check the shadow's recorded loads, reloads and goBack
 * calls, along with the started intents, toasts and dialogs. Setting the shadow application's
 * checkActivities to true makes intents that no activity resolves fail, which is how the "no app"
 * branches are reached.
 */
package com.mivorio.dev775341.app914411;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * With no navigation extra, the screen is expected to load exactly this asset URL.
     */
    private static final String PAGE = "file:///android_asset/Website687873/index.html";
    /**
     * Expected load for the navigation extra "/b.html", which is appended to the same asset folder
     * as PAGE.
     */
    private static final String PAGE_B = "file:///android_asset/Website687873/b.html";

    private Website687873 activity;
    private WebView webView;
    private ShadowWebView web;
    private WebViewClient client;

    /**
     * Every call overwrites all four fields, so a test can call open again to get a fresh screen.
     * extras may be null for a plain launch.
     */
    private void open(Intent extras) {
        activity = Device.launch(Website687873.class, extras).get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        web = shadowOf(webView);
        client = web.getWebViewClient();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void loadsItsPageOrTheNavigationPage() {
        open(null);
        assertEquals(PAGE, web.getLastLoadedUrl());
        open(new Intent().putExtra("com.mivorio.dev775341.app914411.NAVIGATION_PAGE", "/b.html"));
        assertEquals(PAGE_B, web.getLastLoadedUrl());
    }

    @Test
    public void specialLinksAreHandedToOtherAppsOrToastWhenNoneTakesThem() {
        open(null);
        // link, expected action, scheme, scheme-specific part, toast when no app takes it
        String[][] cases = {
                {"tel:+15551234", Intent.ACTION_DIAL, "tel", "+15551234", activity.getString(R.string.dialer_not_available)},
                {"mailto:a@example.com?subject=Hi", Intent.ACTION_VIEW, "mailto", "a@example.com?subject=Hi", activity.getString(R.string.no_email_clients_configured)},
                {"geo:52.5,13.4?q=Berlin", Intent.ACTION_VIEW, "geo", "52.5,13.4?q=Berlin", activity.getString(R.string.no_app_found_to_open_map_location)},
                {"sms:+15551234?body=Hello%20there", Intent.ACTION_VIEW, "sms", "+15551234", activity.getString(R.string.no_app_found_to_open_url)},
                {"smsto:+15551234", Intent.ACTION_SENDTO, "smsto", "+15551234", activity.getString(R.string.no_app_found_to_open_url)},
                {"market://details?id=com.example", Intent.ACTION_VIEW, "market", "//details?id=com.example", activity.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc123", Intent.ACTION_VIEW, "vnd.youtube", "abc123", activity.getString(R.string.no_app_found_to_open_url)},
                {"mivorio://open/page", Intent.ACTION_VIEW, "mivorio", "//open/page", activity.getString(R.string.failed_to_open_url, "mivorio://open/page")},
        };
        for (String[] c : cases) {
            // A return of true means the screen took the link itself rather than letting the
            // WebView load it.
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], c[2], started.getData().getScheme());
            assertEquals(c[0], c[3], started.getData().getSchemeSpecificPart());
            // For the sms link, the query is split off the number ("+15551234?body=Hello%20there"
            // becomes "+15551234"), and the body is percent-decoded into the sms_body extra as
            // "Hello there".
            if (c[0].startsWith("sms:")) {
                assertEquals("Hello there", started.getStringExtra("sms_body"));
            }
        }
        // A web link loads in the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        // A web link must start no activity at all, not just return false.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // From here on, startActivity throws ActivityNotFoundException for any intent that no
        // installed activity matches. Each link must then fail without a started intent and toast
        // its scheme's message; the custom mivorio scheme formats the link into
        // failed_to_open_url.
        shadowOf(app()).checkActivities(true);
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(webView, c[0]));
            assertNull(c[0], shadowOf(app()).getNextStartedActivity());
            assertEquals(c[0], c[4], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void failedPageLoadShowsRetryDialogThatReloadsThePage() {
        open(null);
        // This makes PAGE the page in progress, so that later errors are checked against this URL.
        client.onPageStarted(webView, PAGE, null);
        // A failing image or script of the page is no page failure.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/logo.png");
        // The error's URL differs from the started page, so the screen shows no retry dialog.
        assertNull(ShadowDialog.getLatestDialog());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // On an error for the page itself, the screen loads about:blank instead of leaving the
        // failed page on view.
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so the looper must go idle before the
        // load is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        // Retry loads the failed page's URL again; reloading would only show about:blank again.
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void locationRequestIsDeniedWhileGeolocationIsOff() {
        open(null);
        List<String> answers = new ArrayList<>();
        // The callback records each answer as one string, and the test expects exactly one answer,
        // with both allow and retain false.
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example.com",
                (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
        assertEquals(Collections.singletonList("https://maps.example.com false false"), answers);
    }

    @Test
    public void refreshReloadsThePageEvenAfterAnError() {
        open(null);
        // A plain refresh reloads the current page once. clickMenuItem returns true only when the
        // menu handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, web.getReloadInvocations());

        client.onPageStarted(webView, PAGE_B, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE_B);
        assertEquals("about:blank", web.getLastLoadedUrl());
        // After an error, the loaded page is about:blank, so refresh must load the failed URL
        // PAGE_B rather than reload the blank page.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGE_B, web.getLastLoadedUrl());
    }

    @Test
    public void backWalksTheHistoryFirst() {
        open(null);
        // With two history entries the WebView can go back, so onKeyDown consumes Back and calls
        // goBack instead of finishing the activity.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory(PAGE_B);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With no page left to go back to, Back leaves the screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The count stays at one, which shows the second Back was not turned into goBack but was
        // left to the activity, and the activity then finished.
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // With the renderer gone the WebView is dropped, and Back leaves the screen.
        open(null);
        // A null detail is passed. After this call the screen no longer uses its WebView, so Back
        // must finish without touching it.
        client.onRenderProcessGone(webView, null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotationSavesTheScreensViewsWithThePage() {
        open(null);
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // The key "android:viewHierarchyState" is where Activity's default onSaveInstanceState
        // stores view states. Its presence shows that the screen's override keeps the default
        // saving.
        assertTrue(saved.containsKey("android:viewHierarchyState"));
    }

    @Test
    public void downloadIsOfferedToAViewerElseOpened() throws Exception {
        open(null);
        String url = "https://files.example.com/report.pdf";
        // Called with user agent "agent", disposition "attachment", MIME type "application/pdf"
        // and a content length of 1234.
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1234);
        Intent viewer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse(url), viewer.getData());
        // The first attempt carries both the URL and the MIME type, so only an app that views PDFs
        // would match it.
        assertEquals("application/pdf", viewer.getType());

        // Only a browser is installed: the link is opened instead.
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
        // With checks on, the typed PDF intent matches no activity, and its failed start is not
        // recorded. The screen then falls back to a plain VIEW of the https URL, which the
        // browser's filter (VIEW, DEFAULT, https) matches.
        shadowOf(app()).checkActivities(true);
        web.getDownloadListener().onDownloadStart(url, "agent", "attachment", "application/pdf", 1234);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse(url), opened.getData());
        // The fallback intent carries no type; that is the only thing setting it apart from the
        // first attempt.
        assertNull(opened.getType());
    }
}
