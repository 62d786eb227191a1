/*
 * Robolectric tests of the JavaScript bridge that the page calls: file handling, downloads through
 * DownloadActivity, clipboard and going back. A shadow captures the WebView that DownloadActivity
 * creates, so a test can fire that WebView's download listener and HTTP errors. DownloadManager's
 * shadow records each enqueued request, and a DOWNLOAD_COMPLETE broadcast drives what happens
 * after a download. Every test reaches the bridge through MainActivity at /tasks, whose visit
 * attaches the interface to the session WebView.
 */
package nl.lansavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@org.robolectric.annotation.Config(shadows = BridgeTest.DownloadWebView.class)
public class BridgeTest extends AppTest {
    /** DownloadActivity keeps its WebView out of the layout: this hands it to the test. */
    @Implements(WebView.class)
    public static class DownloadWebView extends ShadowWebView {
        /**
         * Static, so the test can read it after the shadow instance is gone; each new download
         * listener replaces it with that listener's WebView.
         */
        static WebView last;
        @RealObject WebView webView;

        @Implementation
        @Override
        protected void setDownloadListener(DownloadListener listener) {
            last = webView;
            super.setDownloadListener(listener);
        }
    }

    /** A new process starts without FileProvider's cached roots, which name the last test's folders. */
    @Before
    public void forgetProviderRoots() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Opening MainActivity first is what attaches the interface to the session WebView, so the
     * lookup that follows finds it.
     */
    private ReworkJavascriptInterface bridge() {
        mainAt("/tasks");
        return (ReworkJavascriptInterface) shadowOf(sessionWebView())
                .getJavascriptInterface(TurbolinksActivity.JAVASCRIPT_INTERFACE);
    }

    /**
     * handleFile only records a started intent; the test builds DownloadActivity from that intent
     * itself, since Robolectric does not launch started activities.
     */
    private DownloadActivity download(String url, String type) {
        bridge().handleFile(url, type);
        return start(DownloadActivity.class, nextScreen());
    }

    /** The nth request that DownloadManager was handed in this test, from 0. */
    private ShadowDownloadManager.ShadowRequest request(long id) {
        // The shadow of each recorded request exposes its headers, title, mime type and status for
        // reading and setting.
        DownloadManager downloadManager = application.getSystemService(DownloadManager.class);
        return shadowOf(shadowOf(downloadManager).getRequest(id));
    }

    @Test
    public void fileDownloadsWithTheSessionAndOpensThroughTheProvider() {
        DownloadActivity download = download("/files/12", "pdf");
        String url = Config.BASE_URL + "/files/12";
        assertEquals(url, shadowOf(DownloadWebView.last).getLastLoadedUrl());
        // The cookie is set after the page load and before onDownloadStart, so the header check
        // below shows the request reads the session cookie at download time.
        CookieManager.getInstance().setCookie(url, "session=abc");

        // The file name carries "../docs/", and the expected title "report.pdf" shows that only
        // the last path segment is kept.
        shadowOf(DownloadWebView.last).getDownloadListener().onDownloadStart(url, "",
                "inline; filename=\"../docs/report.pdf\"", "application/pdf", 10);
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertTrue(request.getRequestHeaders().contains(new Pair<>("cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", Config.USER_AGENT)));
        assertEquals("application/pdf", request.getMimeType());
        assertEquals("report.pdf", request.getTitle());

        // Marking the request successful before the broadcast lets the completion handler open the
        // file; idle runs the receiver on the main looper.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Intent view = nextScreen();
        // The content URI is the provider authority, then the downloads root, then the kept file
        // name.
        assertEquals("content://nl.lansavik.app.provider/downloads/report.pdf", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(download.isFinishing());
    }

    @Test
    public void downloadWithoutViewerToastsAndLoadErrorShowsDialog() {
        download("https://files.example/report.csv", "csv");
        shadowOf(DownloadWebView.last).getDownloadListener().onDownloadStart(
                "https://files.example/report.csv", "", "attachment", "text/csv", 10);
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // With checkActivities on, starting an intent that no activity resolves fails, and that
        // failure is what produces the no-viewer toast.
        shadowOf(application).checkActivities(true);
        application.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        assertEquals(application.getString(R.string.no_app_found), ShadowToast.getTextOfLatestToast());

        download("/files/13", "xlsx");
        // A server error on the download page ends in the download-failed dialog.
        httpError(DownloadWebView.last, 500);
        assertEquals(application.getString(R.string.download_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void imagesDownloadWithoutRendering() {
        download("/files/photo", "png");
        WebView webView = DownloadWebView.last;
        String url = Config.BASE_URL + "/files/photo.png";
        // Returning true keeps the WebView from rendering the image; DownloadManager gets the URL
        // at once, with the mime type built from the "png" passed to handleFile.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url)));
        assertEquals("image/png", request(0).getMimeType());
        assertEquals(url, request(0).getUri().toString());
    }

    @Test
    public void fileTypesOpenDownloadsAndUnknownOnesAreOnlyLogged() {
        ReworkJavascriptInterface bridge = bridge();
        // Spreadsheets and images open different screens: xls passes the full URL as intentUrl,
        // jpeg passes path and fileType, and docx starts nothing.
        bridge.handleFile("https://files.example/a.xls", "xls");
        assertEquals("https://files.example/a.xls", nextScreen().getStringExtra("intentUrl"));
        bridge.handleFile("/files/b", "jpeg");
        Intent image = nextScreen();
        assertEquals("/files/b", image.getStringExtra("path"));
        assertEquals("jpeg", image.getStringExtra("fileType"));
        bridge.handleFile("/files/c", "docx");
        assertNull(nextScreen());
    }

    @Test
    public void inlineContentDispositionGivesTheFileName() {
        // A quoted name keeps its spaces, "inline" matches in any case and an unquoted name is
        // taken whole; an attachment or an unclosed quote gives null.
        assertEquals("a b.pdf", DownloadActivity.parseInlineContentDisposition("inline; filename=\"a b.pdf\""));
        assertEquals("c.pdf", DownloadActivity.parseInlineContentDisposition("INLINE;filename=c.pdf"));
        assertNull(DownloadActivity.parseInlineContentDisposition("attachment; filename=x.pdf"));
        assertNull(DownloadActivity.parseInlineContentDisposition("inline; filename=\"x.pdf"));
    }

    @Test
    public void copyToClipboardMarksSensitiveText() {
        // The third argument marks the text sensitive, which ends up as the IS_SENSITIVE extra on
        // the clip description.
        bridge().copyToClipboard("Code", "4711", true);
        ClipboardManager clipboard = application.getSystemService(ClipboardManager.class);
        assertEquals("4711", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertTrue(clipboard.getPrimaryClip().getDescription().getExtras()
                .getBoolean("android.content.extra.IS_SENSITIVE"));
    }

    @Test
    public void navigateBackClosesTheSessionsScreen() {
        bridge().navigateBack("");
        // navigateBack finishes the activity that the default session is bound to, here the
        // MainActivity that bridge() opened.
        assertTrue(((MainActivity) com.basecamp.turbolinks.TurbolinksSession.getDefault(application).getActivity()).isFinishing());
    }
}
