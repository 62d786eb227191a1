/*
 * Exposes methods that JavaScript in a WebView page can call through @JavascriptInterface, to
 * finish app setup, go back, copy text, open files or report a failed login. setupApp hands the
 * page's JSON to AppDataParser and, only when parsing succeeds, launchMainActivity reads the
 * company from the application object and either shows a toast or starts MainActivity in a fresh
 * task. handleFile sends a fixed set of file types to DownloadActivity and only logs any other
 * type.
 */
package nl.lansavik.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.basecamp.turbolinks.TurbolinksSession;

public class ReworkJavascriptInterface {
  /**
   * The context is used for system services, toasts and starting activities; the activity is the
   * screen that is finished once setup succeeds.
   */
  private Context mContext;
  private AppCompatActivity mActivity;

  ReworkJavascriptInterface(Context context, AppCompatActivity activity) {
    mContext = context;
    mActivity = activity;
  }

  @JavascriptInterface
  public void setupApp(String data) {
    AppDataParser dataParser = new AppDataParser(mContext);
    boolean success = dataParser.parseJson(data);
    // When parseJson returns false nothing else happens: no toast is shown and the current page
    // stays.
    if (success) { launchMainActivity(); }
  }

  @JavascriptInterface
  public void navigateBack(String unusedString) {
    // The argument is ignored, and the activity finished is the one attached to the default
    // Turbolinks session, which need not be mActivity.
    Activity activity = TurbolinksSession.getDefault(mContext).getActivity();
    activity.finish();
  }

  @JavascriptInterface
  public void copyToClipboard(String clipLabel, String string, boolean isSensitive) {
    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clip = ClipData.newPlainText(clipLabel, string);
    // The sensitive flag is only set from API 33 on, so on older releases a sensitive clip is
    // stored the same way as any other.
    if (isSensitive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // android.content.extra.IS_SENSITIVE requires min API level 33 (Android 13.0)
      PersistableBundle bundle = new PersistableBundle();
      bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
      clip.getDescription().setExtras(bundle);
    }
    clipboard.setPrimaryClip(clip);
  }

  @JavascriptInterface
  public void handleFile(String path, String fileType) {
    // Matching is exact and case-sensitive, so "PDF" or "jpg" fall to the default branch and are
    // only logged.
    switch (fileType) {
      case "pdf":
      case "csv":
      case "xls":
      case "xlsx":
      case "png":
      case "jpeg":
        downloadFile(path, fileType);
        break;
      default:
        Utils.warn("ReworkJavascriptInterface", "No file handler found for file type: " + fileType);
    }
  }

  @JavascriptInterface
  public void handleLoginErrors() {
    this.showToast(R.string.login_failed, Toast.LENGTH_LONG);
  }

  private void launchMainActivity() {
    ReworkApplication application = (ReworkApplication) mContext.getApplicationContext();

    // A null company means setup did not yield one, so the user gets a toast and stays on the
    // current screen.
    if (application.getCompany() == null) {
      this.showToast(R.string.no_current_company, Toast.LENGTH_LONG);
    } else {
      Intent intent = new Intent(mContext, MainActivity.class);
      // CLEAR_TASK with NEW_TASK removes every activity already in the task, so Back cannot return
      // to setup; NEW_TASK is also needed because the start goes through the application context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("path", application.getAfterSetupPath());
      intent.putExtra("checkPermissions", true);

      mActivity.finish();
      application.startActivity(intent);
    }
  }

  private void downloadFile(String url, String fileType) {
    Intent intent = new Intent(mContext, DownloadActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtra("fileType", fileType);
    // Absolute http or https URLs go under "intentUrl"; anything else, such as
    // "/files/report.pdf", goes under "path" for DownloadActivity to resolve.
    if (url.startsWith("http://") || url.startsWith("https://")) {
      intent.putExtra("intentUrl", url);
    } else {
      intent.putExtra("path", url);
    }
    mContext.startActivity(intent);
  }

  private void showToast(int textId, int length) {
    Toast.makeText(mContext, textId, length).show();
  }
}
