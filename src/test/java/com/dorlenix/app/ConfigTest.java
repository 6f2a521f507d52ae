/*
 * Tests the remote config, the update dialog and the webview screen against the server that
 * AppTestBase starts. The config tests start main and wait, with until and settle, for the answers
 * that arrive asynchronously. They check that a newer version and an enabled item add a menu entry
 * and an update offer, and that an unchanged config adds neither. The webview test drives the
 * screen's clients directly. It covers the title, error handling, file chooser results and the
 * answer given to a chooser still open when the screen closes.
 */
package com.dorlenix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.*;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 and 11: the remote config, the update dialog and the webview screen. */
public class ConfigTest extends AppTestBase {

    /**
     * Picks the first shown AlertDialog, or null when none was shown, so tests can wait for it and
     * also assert it is absent.
     */
    static AlertDialog updateDialog() {
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).findFirst().orElse(null);
    }

    @Test
    public void configAddsItemOpeningWebviewAndNewerVersionOffersUpdate() throws Exception {
        main activity = start();
        // The menu item and the dialog come from separate asynchronous steps, so the wait holds
        // until both are present.
        until(() -> main.bottomNavigationView.getMenu().findItem(R.id.aditem) != null && updateDialog() != null);
        assertEquals("推荐", main.bottomNavigationView.getMenu().findItem(R.id.aditem).getTitle().toString());
        main.bottomNavigationView.setSelectedItemId(R.id.aditem);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(webview.class.getName(), web.getComponent().getClassName());
        // The started intent must carry the page address built from configHost as its weburl
        // extra.
        assertEquals(server.base + "/dncomic/page.html", web.getStringExtra("weburl"));

        AlertDialog dialog = updateDialog();
        assertEquals("发现新版本，请更新！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Button update = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("更新", update.getText().toString());
        update.performClick();
        // Waiting until the dialog closes makes sure the click has run before the started activity
        // is read.
        until(() -> !dialog.isShowing());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The update button must open the app.apk address under configHost in a browser.
        assertEquals(server.base + "/dncomic/app.apk", browser.getDataString());
    }

    @Test
    public void sameVersionWithoutAditemChangesNothing() throws Exception {
        // Edits the served config so that, as the test name states, the version matches and the
        // item is turned off.
        server.appJson = server.appJson.replace("103", "102").replace("\"ok\"", "\"no\"");
        start();
        // weburl being set shows the config was handled; settle then gives a late dialog or menu
        // item time to appear before absence is asserted.
        until(() -> main.weburl != null);
        settle();
        assertNull(updateDialog());
        assertNull(main.bottomNavigationView.getMenu().findItem(R.id.aditem));
    }

    @Test
    public void webviewLoadsShowsTitleSendsErrorsToBrowserAnswersChoosersOnceAndCloses() {
        String url = server.base + "/dncomic/page.html";
        ActivityController<webview> controller = Robolectric.buildActivity(webview.class, new Intent().putExtra("weburl", url)).setup();
        webview screen = controller.get();
        WebView web = screen.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page is never really loaded in the test, so onPageFinished is called by hand to
        // check the title is copied into webtitle.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(web.getTitle(), ((TextView) screen.findViewById(R.id.webtitle)).getText().toString());

        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // The proxy answers every boolean method with page and every other method with the Uri, so
        // the first error is a subresource error and the second a main-frame error.
        for (boolean page : new boolean[]{false, true}) {
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? page : Uri.parse(url));
            shadowOf(web).getWebViewClient().onReceivedError(web, request, error);
        }
        // Exactly one toast and one browser intent are expected for the two errors, so only the
        // main-frame error leads to the browser.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("加载失败，正在跳转浏览器打开！", ShadowToast.getTextOfLatestToast());
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri first = Uri.parse("content://files/1"), second = Uri.parse("content://files/2");
        ClipData two = ClipData.newRawUri("", first);
        two.addItem(new ClipData.Item(second));
        Intent multiple = new Intent();
        multiple.setClipData(two);
        // The three results are one picked Uri, a clip of two Uris and a cancel with no data; the
        // expected answers at the end pair with them in order.
        Intent[] results = {new Intent().setData(first), multiple, null};
        int[] codes = {Activity.RESULT_OK, Activity.RESULT_OK, Activity.RESULT_CANCELED};
        for (int i = 0; i < 3; i++) {
            String name = "chooser" + i;
            assertTrue(chrome.onShowFileChooser(web, value -> answers.add(name + "=" + Arrays.toString(value)), params));
            // Each chooser's result is delivered to the intent it started, so each callback must
            // be answered before the next chooser opens.
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), codes[i], results[i]);
        }
        ValueCallback<Uri[]> open = value -> answers.add("open=" + Arrays.toString(value));
        // This fourth chooser gets no result; the assertion below requires it to have been
        // answered with null once the screen is finished and destroyed.
        chrome.onShowFileChooser(web, open, params);
        screen.findViewById(R.id.end).performClick();
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertEquals(List.of("chooser0=[content://files/1]", "chooser1=[content://files/1, content://files/2]",
                "chooser2=null", "open=null"), answers);
    }
}
