/*
 * Base activity for the app's screens: it wires up the application and preferences and logs
 * lifecycle callbacks. It also observes the whole process lifecycle to record when the app last
 * went to the background. It offers intent helpers that resolve a company id or URL from extras,
 * with "companyId" and "path" taking precedence over "intentUrl". handleError maps an HTTP status
 * code to an error dialog, a sign-out or a forced-update prompt. Subclasses can change what
 * dismissing or retrying an error dialog does by overriding onErrorDialogDismiss and
 * onErrorDialogRetry.
 */
package nl.lansavik.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

public abstract class BaseActivity extends AppCompatActivity implements LifecycleObserver {
    protected ReworkApplication application;
    protected ReworkPreferences reworkPreferences;
    /**
     * Set when the process goes to the background and cleared when it returns; null means
     * foreground, or not backgrounded since this observer was added.
     */
    protected Date appInBackgroundAt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.debug(this.getLocalClassName(), "onCreate");
        this.application = (ReworkApplication) getApplicationContext();
        this.reworkPreferences = new ReworkPreferences(this);
        // Observes the process lifecycle, not this activity's own, so ON_START/ON_STOP below fire
        // when the app as a whole enters or leaves the foreground. onDestroy removes it again.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override protected void onStart() {
        super.onStart();
        Utils.debug(this.getLocalClassName(), "onStart");
    }

    @Override protected void onResume() {
        super.onResume();
        Utils.debug(this.getLocalClassName(), "onResume");
    }

    @Override protected void onPause() {
        super.onPause();
        Utils.debug(this.getLocalClassName(), "onPause");
    }

    @Override protected void onRestart() {
        super.onRestart();
        Utils.debug(this.getLocalClassName(), "onRestart");
    }

    @Override protected void onDestroy() {
        Utils.debug(this.getLocalClassName(), "onDestroy");
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
        super.onDestroy();
    }

    /**
     * The process-level ON_STOP fires only after the last visible activity stops, following a
     * short delay, so switching or rotating activities does not count as backgrounding.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        Utils.debug(this.getLocalClassName(), "onAppBackgrounded");
        this.appInBackgroundAt = new Date();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        Utils.debug(this.getLocalClassName(), "onAppForegrounded");
        this.appInBackgroundAt = null;
    }

    /**
     * Precedence is "companyId" first, then "path", then "intentUrl"; with both "companyId" and
     * "path" present, the explicit id wins. Returns -1 when none are present.
     */
    protected long companyIdFromIntent() {
        if (getIntent().hasExtra("companyId")) {
            return getIntent().getExtras().getLong("companyId");
        } else if (getIntent().getStringExtra("path") != null) {
            return Utils.companyIdFromLocation(getIntent().getStringExtra("path"));
        } else if (getIntent().getStringExtra("intentUrl") != null) {
            return Utils.companyIdFromLocation(getIntent().getStringExtra("intentUrl"));
        } return -1L;
    }

    protected String urlFromIntent(String baseUrl) {
        String url = baseUrl;
        // When neither extra is present, the baseUrl argument is returned unchanged.
        if (getIntent().getStringExtra("path") != null) {
            // "path" is relative and gets Config.BASE_URL prefixed, ignoring the baseUrl
            // argument; "intentUrl" is used as a full URL.
            url = Config.BASE_URL + getIntent().getStringExtra("path");
        } else if (getIntent().getStringExtra("intentUrl") != null) {
            url = getIntent().getStringExtra("intentUrl");
        } return url;
    }

    /**
     * Get a URL from intent
     * Tries to get a URL from the intent
     * first from "path" then from "intentUrl"
     * If both are null, return the base URL
     */
    protected String urlFromIntent() {
        return urlFromIntent(Config.BASE_URL);
    }

    /**
     * Check if App is launched === started from clicking a notification
     */
    protected boolean launchesFromNotification() {
        Intent launchingIntent = getIntent();
        // True when the boolean extra "fromNotification" is set, or when the "from" extra equals
        // the configured notification sender id.
        return launchingIntent.getBooleanExtra("fromNotification", false)
                || (launchingIntent.hasExtra("from")
                    && launchingIntent.getStringExtra("from").equals(Config.NOTIFICATION_SENDER_ID));
    }

    /**
     * Check if App is already launched and has just been
     * restored into the foreground
     */
    protected boolean isRecentlyRestoredFromBackground() {
        if (this.appInBackgroundAt == null) return false;
        // True only if the background timestamp lies within the last minute: backgrounded 30
        // seconds ago gives true, 90 seconds ago gives false.
        return this.appInBackgroundAt.after(DateUtils.addMinutes(new Date(), -1));
    }

    protected void handleError(int code) {
        // Only 503 offers a retry button; 401 signs the user out without a dialog; 426 forces the
        // update prompt; any unlisted code, such as 400, gets the general error message.
        switch (code) {
            case 404: showErrorDialog(R.string.page_not_found);
                break;
            case 401:
                SessionHelper.signOut(this, this);
                break;
            case 403: showErrorDialog(R.string.forbidden_title, R.string.forbidden_message);
                break;
            case 500: showErrorDialog(R.string.internal_server_error);
                break;
            case 503: showErrorDialog(R.string.service_unavailable_title, R.string.service_unavailable_message, true);
                break;
            case 426:
                showUpdateAppDialog();
                break;
            default: showErrorDialog(R.string.general_error);
        }
    }

    protected void showErrorDialog(int messageRes) {
        // Passing -1 as the title means no title, because only positive resource ids are applied.
        showErrorDialog(-1, messageRes, false);
    }

    protected void showErrorDialog(int titleRes, int messageRes) {
        showErrorDialog(titleRes, messageRes, false);
    }

    protected void showErrorDialog(int titleRes, int messageRes, Boolean showRetry) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        if (titleRes > 0) {
            dialogBuilder.setTitle(titleRes);
        } dialogBuilder.setMessage(messageRes);

        // The back button and cancelling the dialog both go through onErrorDialogDismiss, which by
        // default behaves like pressing back.
        dialogBuilder.setNegativeButton(R.string.back, (dialog, which) -> onErrorDialogDismiss());
        dialogBuilder.setOnCancelListener(dialog -> onErrorDialogDismiss());

        if (showRetry) {
            dialogBuilder.setPositiveButton(R.string.retry, (dialog, which) -> onErrorDialogRetry());
        }

        dialogBuilder.create();
        // Showing is skipped while the activity is finishing, since its window is going away.
        if (!isFinishing()) {
            dialogBuilder.show();
        }
    }

    protected void onErrorDialogDismiss() {
        onBackPressed();
    }

    protected void onErrorDialogRetry() {
        // recreate() runs the activity's onCreate again, so a subclass that loads in onCreate
        // retries its load.
        recreate();
    }

    private void showUpdateAppDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.update_required_title);
        dialogBuilder.setMessage(R.string.update_required_message);

        // "Later" and cancelling both call finishAffinity, closing this task's activities, so the
        // app cannot be used further without updating.
        dialogBuilder.setNegativeButton(R.string.install_later, (dialog, which) -> finishAffinity());
        dialogBuilder.setPositiveButton(R.string.install_now, (dialog, which) -> updateApp());
        dialogBuilder.setOnCancelListener(dialog -> finishAffinity());

        dialogBuilder.create();
        if (!isFinishing()) {
            dialogBuilder.show();
        }
    }

    protected void updateApp() {
        String packageName = getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(
                Uri.parse("https://play.google.com/store/apps/details?id="
                        + packageName
                )
        );
        // Restricting the intent to this package opens the store app directly instead of offering
        // a browser chooser.
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }
}
