/*
 * Main screen showing a Turbolinks web view inside a layout with a toolbar and a navigation
 * drawer. onCreate finishes at once when setupCompanyIfRequired returns true. Otherwise, when
 * started with checkPermissions, it sets up push messaging, first asking for POST_NOTIFICATIONS on
 * Android 13 and above. It then builds the drawer for the current location and visits it.
 * onRestart revisits that location from a cached snapshot, and each completed visit copies the
 * page title into the toolbar. The permission result registers the device when granted and
 * unregisters it otherwise.
 */
package nl.lansavik.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;

public class MainActivity extends TurbolinksActivity {
    /**
     * Passed to requestPermissions and checked in onRequestPermissionsResult to recognise the
     * answer to this request.
     */
    private final int NOTIFICATION_PERMISSION_REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (setupCompanyIfRequired()) {
            // Returning here skips the toolbar, drawer and Turbolinks setup for an activity that
            // is already finishing.
            finish();
            return;
        } else {
            if (getIntent().getBooleanExtra("checkPermissions", false)) {
                // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). Below
                // that, messaging is set up without asking.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    askNotificationPermission();
                } else {
                    FirebaseHelper.setupFirebaseMessaging(this);
                }
            }
        }

        // Setup Toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title stays empty until visitCompleted copies in the page title.
        getSupportActionBar().setTitle("");

        // The location is kept in a field because onRestart visits it again.
        location = urlFromIntent();

        // Setup Navigation
        NavigationHelper.setupNavigation(this, this,location);

        // Setup Turbolinks session and visit location
        setupTurbolinks();
        turbolinksView = findViewById(R.id.turbolinks_view);

        // Visit the initial location
        TurbolinksSession
                .getDefault(this)
                .activity(this)
                .adapter(this)
                .view(turbolinksView)
                .visit(location);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // turbolinksView is still null when onCreate returned early, so no visit is made in that
        // case.
        if (turbolinksView  != null && !isRecentlyRestoredFromBackground()) {
            TurbolinksSession
                    .getDefault(this)
                    .activity(this)
                    .adapter(this)
                    .restoreWithCachedSnapshot(true)
                    .view(turbolinksView)
                    .visit(location);
        }
    }

    @Override
    public void visitCompleted() {
        super.visitCompleted();
        // The toolbar shows the title of the page loaded into the shared session's WebView.
        getSupportActionBar().setTitle(TurbolinksSession.getDefault(this).getWebView().getTitle());
    }

    private void askNotificationPermission() {
        // Check if the permission is already granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            Utils.debug("Notification permissions granted");
            FirebaseHelper.setupFirebaseMessaging(this);
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // Explain why we need the permission
            // show something if you want to, otherwise just request the permission again
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST_CODE);
        } else {
            // Request the permission
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // An empty grantResults, as when the request is interrupted, counts as a denial and
            // unregisters the device.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FirebaseHelper.setupFirebaseMessaging(this);
            } else {
                FirebaseHelper.unregisterDevice(this);
            }
        }
    }
}
