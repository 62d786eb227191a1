package nl.lansavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.basecamp.turbolinks.TurbolinksSession;

import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStore;

/**
 * Each test starts as a new process of the app does, with the device's parts that Robolectric
 * lacks; the helpers do the page's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The page's `data`, as the web app hands it to the app. */
    static final String DATA = "{'nav':{'items':[{'name':'tasks','title':'Tasks','path':'/tasks','icon':'T',"
            + "'path_pattern':'/tasks'},{'name':'plan','title':'Plan','path':'/plan','icon':'P'}],"
            + "'account':{'title':'Account','path':'/account'}},"
            + "'companies':[{'id':7,'name':'Lansavik','path':'/c/7'},{'id':8,'name':'Other','path':'/c/8'}],"
            + "'company':{'id':7,'name':'Lansavik'},'location':'/tasks','user':{'id':3,'name':'Ann'},"
            + "'token':'jwt.of.ann'}";

    ReworkApplication application;

    @Before
    public void startProcess() {
        AndroidKeyStore.install();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        TurbolinksSession.resetDefault();
        application = (ReworkApplication) RuntimeEnvironment.getApplication();
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** MainActivity at the path, after the launch parsed the page's data. */
    MainActivity mainAt(String path) {
        return mainAt(path, false);
    }

    /** With checkPermissions, as the launch opens it: it asks for notifications. */
    MainActivity mainAt(String path, boolean checkPermissions) {
        new AppDataParser(application).parseJson(DATA);
        return start(MainActivity.class, new Intent(application, MainActivity.class)
                .putExtra("intentUrl", Config.BASE_URL + path).putExtra("checkPermissions", checkPermissions));
    }

    Intent nextScreen() {
        return shadowOf(application).getNextStartedActivity();
    }

    WebView sessionWebView() {
        return TurbolinksSession.getDefault(application).getWebView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page loads and hands the screen its `data`. */
    static void pageLoads(WebView webView, String data) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        if (data != null) shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(data);
    }

    static WebResourceRequest request(String url) {
        return request(url, true);
    }

    /** A request for the page itself (main frame), or for an image or script of it. */
    static WebResourceRequest request(String url, boolean forMainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return forMainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static void httpError(WebView webView, int status) {
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView,
                request(shadowOf(webView).getLastLoadedUrl()),
                new WebResourceResponse("text/html", "utf-8", status, "Error", Map.of(), null));
    }
}
