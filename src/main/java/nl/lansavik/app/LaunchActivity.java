/*
 * Startup screen that keeps the splash screen up while a WebView loads the app's setup page,
 * sending the stored JWT as a Bearer header. Cookies are cleared first. The page is requested for
 * the company id from the launch intent, or else the saved one. Without a stored JWT the user is
 * signed out instead. When the first page finishes, a script reads a global `data` object from it,
 * AppDataParser parses it, and launchApp moves on to MainActivity or to a notification's back
 * stack. The pageFinished flag limits this to once per load. Main-frame errors set the flag and
 * pass a status to handleError, and the error dialog callbacks clear it again.
 */
package nl.lansavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.splashscreen.SplashScreen;

import java.util.HashMap;

public class LaunchActivity extends BaseActivity {
    private WebView mWebView;
    /**
     * Set when the first main-frame load finishes or fails, because onPageFinished can fire more
     * than once for one load.
     */
    private boolean pageFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // SplashScreen.installSplashScreen has to be called before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The condition stays true, so the splash covers this screen until another activity takes
        // over.
        splashScreen.setKeepOnScreenCondition(() -> true);

        long intentCompanyId = companyIdFromIntent();
        // -1 means no company; setupUrl then adds no company_id.
        long savedCompanyId = -1;
        // When the "currentCompanyId" key exists it is only removed and the saved id stays -1. The
        // "currentCompanyIdLong" value is read only when that key is absent.
        if (reworkPreferences.hasKey("currentCompanyId")) {
            reworkPreferences.removeData("currentCompanyId");
        } else {
            savedCompanyId = reworkPreferences.getLong("currentCompanyIdLong");
        }

        // Clearing the cookies here ensures that there's no session present,
        // so that the token has to be passed along
        clearCookies();

        // check if we switch companies, the generated url will take care
        // of switching the session
        if (intentCompanyId > 0) {
            // A positive id from the intent, as sent by a company entry in the drawer, wins over
            // the saved one.
            setupCompany(intentCompanyId);
        } else {
            setupCompany(savedCompanyId);
        }
    }

    private void launchApp() {
        Utils.debug(getLocalClassName(), "Launch app");
        // A notification launch opens the "path" extra, falling back to the after-setup path.
        // buildStack decides whether DetailActivity sits on top of MainActivity.
        if (launchesFromNotification()) {
            NavigationHelper.buildStack(this, getIntent().getStringExtra("path") != null ?
                            getIntent().getStringExtra("path") : application.getAfterSetupPath())
                    .startActivities();
        } else {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // NEW_TASK with CLEAR_TASK replaces this task, so Back from MainActivity does not
            // return to the launch screen.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            String path = Config.BASE_URL + application.getAfterSetupPath();
            mainIntent.putExtra("intentUrl", urlFromIntent(path));
            // Only this route sets checkPermissions, which makes MainActivity ask for notification
            // permission and set up messaging.
            mainIntent.putExtra("checkPermissions", true);
            startActivity(mainIntent);
        }
    }

    private void setupCompany(long companyId) {
        String jwt = reworkPreferences.getEncryptedString("jwt");
        // isEmpty is true for both null and "", and either case leads to sign-out.
        if (TextUtils.isEmpty(jwt)) {
            Utils.debug(getLocalClassName(), "no token, login first");
            SessionHelper.signOut(this, this);
        } else {
            Utils.debug(getLocalClassName(), "setup with token" + jwt.substring(0, 10) + "...");
            setupWithToken(jwt, companyId);
        }
    }

    private void setupWithToken(String jwt, long companyId) {
        // The WebView is set up once and reused if setupCompany runs again.
        if (mWebView == null) {
            mWebView = setupWebView();
        }
        String url = setupUrl(companyId);
        mWebView.loadUrl(url, authHeader(jwt));
    }

    private WebView setupWebView() {
        // Initialize WebView.
        mWebView = findViewById(R.id.launch_webview);

        // If no custom WebView was found in our layout
        // then create a simple one for default usage.
        if (mWebView == null) {
            // A WebView made here is not added to any layout by this code.
            mWebView = new WebView(this);
        }
        mWebView.getSettings().setUserAgentString(Config.USER_AGENT);
        // JavaScript must be on for the evaluateJavascript call in onPageFinished to read `data`.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());

        return mWebView;
    }

    private String setupUrl(long companyId) {
        String url = Config.APP_URL;
        if (companyId > 0) {
            // For example, companyId 42 gives APP_URL + "?company_id=42", while 0 or -1 leaves
            // APP_URL unchanged.
            url = url + "?company_id=" + companyId;
        }
        return url;
    }

    private HashMap<String, String> authHeader(String jwt) {
        // Create the custom header map.
        HashMap<String, String> headers = new HashMap<>();
        // Headers given to loadUrl go only with this one request. Because the cookies are cleared,
        // the server must authenticate from this header.
        headers.put("Authorization", "Bearer " + jwt);

        return headers;
    }

    private void clearCookies() {
        // remove cookies to clear session
        CookieManager cookieManager = CookieManager.getInstance();
        // The null callback means removal runs without reporting when it has finished.
        cookieManager.removeAllCookies(null);
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Later finishes of the same or a redirected page are ignored once the launch has
            // started or an error was handled.
            if (pageFinished) { return; }

            // The script returns the page's global `data`, or undefined when there is none. The
            // callback then receives the string "null", and launchApp runs either way.
            webView.evaluateJavascript(
                    "(function(){ if (typeof(data) !== 'undefined') { return data }})();",
                    json -> {
                        new AppDataParser(webView.getContext()).parseJson(json);
                        launchApp();
                    });
            // The flag is set at once, before the script result arrives, so another onPageFinished
            // in between cannot start a second evaluation.
            pageFinished = true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only the page itself counts; a failed image or script of it does not stop the launch.
            if (!request.isForMainFrame()) { return; }
            // A network-level failure has no HTTP status, so 503 is passed instead.
            handleError(503);
            pageFinished = true;
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            super.onReceivedHttpError(view, request, response);
            // This callback fires for any resource the page loads; only the main document counts.
            if (!request.isForMainFrame()) { return; }
            handleError(response.getStatusCode());
            // Setting the flag keeps the later onPageFinished of the error page from launching the
            // app.
            pageFinished = true;
        }
    }

    @Override
    protected void onErrorDialogDismiss() {
        // Clearing the flag lets the next load run the launch script again.
        pageFinished = false;
        super.onErrorDialogDismiss();
    }

    @Override
    protected void onErrorDialogRetry() {
        pageFinished = false;
        // The flag is cleared before reloading so the reloaded page's finish is handled again.
        mWebView.reload();
    }
}
