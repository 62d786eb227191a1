/*
 * Robolectric tests of push registration and notifications. A local DevicesServer stub keeps each
 * registered device under its token, with the headers and form fields sent, and each test starts
 * and stops its own server. Registration goes through Volley, whose answers arrive on the main
 * looper, so await keeps idling until a condition holds. The tests cover the notification
 * permission answer, when a token is posted, stored or forgotten, and how a message becomes a
 * notification that opens DetailActivity.
 */
package nl.lansavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import stubs.DevicesServer;

public class MessagingTest extends AppTest {
    private static final String[] PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};
    /**
     * A fresh server per test, so no registration carries over from one test to the next.
     */
    private DevicesServer server;

    @Before
    public void startServer() throws Exception {
        server = new DevicesServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where Volley answers, until the condition holds (ten seconds at most). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds, and the idle after each sleep delivers
        // whatever Volley has posted.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private ReworkPreferences preferences() {
        return new ReworkPreferences(application);
    }

    private MainActivity launchedMain(int permissionResult) {
        MainActivity main = mainAt("/tasks", true);
        // Feeds the permission answer straight to the screen, as if the user had replied to the
        // request that mainAt with checkPermissions made; idle then runs the work the answer
        // starts.
        main.onRequestPermissionsResult(101, PERMISSIONS, new int[] {permissionResult});
        idle();
        return main;
    }

    private boolean logged(String message) {
        // The match is by prefix, so a log line with more detail after the phrase still counts.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith(message));
    }

    @Test
    public void grantedPermissionRegistersTheDeviceAndSignOutRemovesIt() throws Exception {
        MainActivity main = launchedMain(PackageManager.PERMISSION_GRANTED);
        // The token is stored only once the server has accepted it, so waiting for it also waits
        // for the registration.
        await(() -> preferences().getString("deviceToken") != null);
        String token = preferences().getString("deviceToken");
        Map<String, String> device = server.devices.get(token);
        assertEquals("Bearer jwt.of.ann", device.get("Authorization"));
        assertEquals(Config.USER_AGENT, device.get("User-Agent"));
        assertEquals(Utils.getDeviceName(), device.get("device[name]"));
        assertEquals("android", device.get("device[platform]"));

        // Sign-out removes the device on the server, and the map turning empty shows the
        // unregister request arrived.
        SessionHelper.signOut(main, main);
        await(() -> server.devices.isEmpty());
    }

    @Test
    public void deniedPermissionUnregistersTheDevice() throws Exception {
        // The token is read first so the wait below can look for exactly that device.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        FirebaseHelper.setupFirebaseMessaging(application);
        await(() -> server.devices.containsKey(token));

        launchedMain(PackageManager.PERMISSION_DENIED);
        // A denied permission removes both the server's device and the stored token.
        await(() -> server.devices.isEmpty() && preferences().getString("deviceToken") == null);
    }

    @Test
    public void tokenIsPostedOnlyWhenItDiffersFromTheStoredOne() {
        // With the current token already stored, setting up again must not post it, and the
        // missing "Register device" log shows that.
        preferences().addData("deviceToken", FirebaseMessaging.getInstance().getToken().getResult());
        FirebaseHelper.setupFirebaseMessaging(application);
        idle();
        assertFalse(logged("Register device"));
    }

    @Test
    public void tokenIsStoredOnlyAfterTheServerAcceptedIt() throws Exception {
        // Stopping the server first makes the registration fail.
        server.stop();
        FirebaseHelper.setupFirebaseMessaging(application);
        await(() -> logged("Unable to register device"));
        assertNull(preferences().getString("deviceToken"));
    }

    @Test
    public void failedUnregistrationForgetsTheTokenToo() throws Exception {
        // The server does not know this token, so unregistration fails, yet the stored token is
        // still cleared.
        preferences().addData("deviceToken", "unknown-device-token");
        FirebaseHelper.unregisterDevice(application);
        await(() -> logged("Unable to unregister device"));
        assertNull(preferences().getString("deviceToken"));
    }

    @Test
    public void messageShowsANotificationThatOpensDetail() {
        shadowOf(application).grantPermissions(PERMISSIONS);
        // A data-only message has nothing to show.
        Robolectric.buildService(ReworkFirebaseMessagingService.class, new Intent().putExtra("path", "/tasks/12"))
                .create().startCommand(0, 1);
        assertTrue(shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        Intent message = new Intent(application, ReworkFirebaseMessagingService.class)
                .putExtra("title", "New task").putExtra("body", "Ann assigned you").putExtra("path", "/tasks/12");
        Robolectric.buildService(ReworkFirebaseMessagingService.class, message).create().startCommand(0, 1);

        Notification notification = shadowOf(application.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        // The notification goes on the "Default" channel, with the message's title and body and
        // the app's small icon and primary colour.
        assertEquals("Default", notification.getChannelId());
        assertEquals("New task", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann assigned you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_rework, notification.getSmallIcon().getResId());
        assertEquals(application.getColor(R.color.colorPrimary), notification.color);
        // A tap opens DetailActivity at the message's path, with fromNotification set.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DetailActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/tasks/12", tap.getStringExtra("path"));
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void noNotificationWithoutPermissionAndNewTokenForgetsTheDevice() {
        preferences().addData("deviceToken", "registered-device-token");
        // The permission is not granted in this test, so even a message with title and body shows
        // nothing.
        ReworkFirebaseMessagingService service = Robolectric.buildService(ReworkFirebaseMessagingService.class,
                new Intent().putExtra("title", "New task").putExtra("body", "Ann")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // A new token clears the one stored before it.
        service.onNewToken("new-device-token");
        assertNull(preferences().getString("deviceToken"));
    }
}
