/*
 * Screen whose WebView exists only to capture a download. The WebView is created in code and not
 * added to the layout. It loads the URL from the intent. The download is handed to the system
 * DownloadManager with the WebView's cookies and the app's user agent. The "fileType" extra picks
 * the route: jpeg and png intercept navigation and download the navigated URL directly, while
 * other types wait for the WebView's download listener. When the completion broadcast arrives, the
 * activity opens the file through a FileProvider content URI and finishes. Any load, HTTP or SSL
 * error shows the download-failed dialog, whose dismissal goes back.
 */
package nl.lansavik.app;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DownloadActivity extends BaseActivity {
    /**
     * Read from the "fileType" extra and compared with equals in several places, so the extra must
     * be present.
     */
    private String fileType;
    private BroadcastReceiver downloadCompleteReceiver;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String url = urlFromIntent();
        fileType = getIntent().getStringExtra("fileType");

        WebView webView = new WebView(this);
        webView.getSettings().setUserAgentString(Config.USER_AGENT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // This callback fires for any resource the page requests, not only the main
                // document, so a failing subresource also shows the dialog.
                Utils.debug(getLocalClassName(), "onReceivedHttpError - " + errorResponse.getStatusCode());
                showErrorDialog(R.string.download_failed);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Utils.debug(getLocalClassName(), "onReceivedSslError - " + error.toString());
                showErrorDialog(R.string.download_failed);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Utils.debug(getLocalClassName(), "onReceivedError - " + error.getDescription());
                showErrorDialog(R.string.download_failed);
            }

            // Image URLs are downloaded directly instead of being loaded in the WebView
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // For images the navigation is cancelled and the URL downloaded directly; passing
                // "attachment" as the disposition makes the inline-name parser return null, so the
                // name comes from guessFileName.
                if (isImageDownload()) {
                    String mimeType = getMimeType();
                    handleDownload(request.getUrl().toString(), "attachment", mimeType);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Non-image files arrive here when the server answers with a downloadable response instead
        // of a page.
        webView.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimeType, contentLength) -> handleDownload(downloadUrl, contentDisposition, mimeType));

        downloadCompleteReceiver = downloadCompleteReceiver();
        // Registered before loadUrl so a completion broadcast cannot arrive before the receiver
        // listens.
        registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);

        webView.loadUrl(url);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (downloadCompleteReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is no longer registered; the catch
                // only logs that case.
                unregisterReceiver(downloadCompleteReceiver);
            } catch (Exception e) {
                Utils.error("Failed to unregister receiver", e);
            }
        }
    }

    private boolean isImageDownload() {
        return fileType.equals("jpeg") || fileType.equals("png");
    }

    private String getMimeType() {
        if (fileType.equals("jpeg")) return "image/jpeg";
        else if (fileType.equals("png")) return "image/png";
        else return "*/*";
    }

    private void handleDownload(String url, String contentDisposition, String mimeType) {
        // The session cookies for the URL go into the request so the server accepts the download.
        // An inline disposition such as inline; filename="reports/q1.pdf" yields "q1.pdf".
        // Anything else, such as an attachment disposition, falls back to guessFileName. The file
        // lands in the app-specific external Downloads directory.
        String cookies = CookieManager.getInstance().getCookie(url);
        String fileName = parseInlineContentDisposition(contentDisposition);
        if (fileName != null) fileName = lastPathSegment(fileName);
        if (fileName == null) fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        request.addRequestHeader("cookie", cookies);
        request.addRequestHeader("User-Agent", Config.USER_AGENT);
        request.setDescription("Downloading...");
        request.setTitle(fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    private static String lastPathSegment(String name) {
        // Keeps the text after the last '/' or '\\': "..\\a.png" gives "a.png", while "dir/" gives
        // an empty string and so null, which makes handleDownload fall back to guessFileName.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
        return base;
    }

    private BroadcastReceiver downloadCompleteReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // A missing id extra defaults to 0. The activity finishes after the open
                    // attempt whether or not a file could be opened.
                    long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    verifyAndOpenDownloadedFile(downloadId);
                    finish();
                }
            }
        };
    }

    private void verifyAndOpenDownloadedFile(long downloadId) {
        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        // An unknown id gives an empty cursor and opens nothing; only a successful download that
        // has a local URI is opened.
        if (cursor.moveToFirst()) {
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            int status = cursor.getInt(statusIndex);
            String localUri = cursor.getString(uriIndex);
            if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
                openDownloadedFile(Uri.parse(localUri));
            }
        }
        cursor.close();
    }

    private void openDownloadedFile(Uri fileUri) {
        // Only file: URIs are handled; the file is wrapped in a content URI from the provider with
        // authority applicationId + ".provider". Read permission is granted so the viewing app can
        // read it. Other schemes are ignored.
        if ("file".equals(fileUri.getScheme())) {
            File file = new File(fileUri.getPath());
            Uri contentUri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(contentUri);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    static String parseInlineContentDisposition(String contentDisposition) {
        // Group 1 captures an optional opening quote and \\1 requires the same closing quote;
        // group 2 is the bare name. The trailing $ rejects any parameter after the name. Matching
        // ignores case and find() need not start at the beginning. For example,
        // INLINE;filename=x.png gives "x.png", and inline; filename="a b.pdf" gives "a b.pdf".
        Pattern fileNamePattern = Pattern.compile("inline;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*$",
                Pattern.CASE_INSENSITIVE);
        try {
            Matcher matcher = fileNamePattern.matcher(contentDisposition);
            if (matcher.find())
                return matcher.group(2);
        } catch (IllegalStateException ex) {
        }
        return null;
    }
}
