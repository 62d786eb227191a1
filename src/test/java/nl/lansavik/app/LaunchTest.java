/*
 * Robolectric tests of LaunchActivity, which loads the web app with a saved token and then routes
 * on. Once the page hands over its data, it opens MainActivity or a stack with DetailActivity on
 * top; with no token stored it opens SignInActivity. The launch helper stores the encrypted token
 * and company id 7 before the screen starts, and the expected URL and Authorization header depend
 * on both. A shadow records TaskStackBuilder's per-user start so the stack can be read back.
 */
package nl.lansavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class LaunchTest extends AppTest {
    private WebView launch(Intent intent) {
        ReworkPreferences preferences = new ReworkPreferences(application);
        preferences.addEncryptedData("jwt", "jwt.of.ann");
        preferences.addData("currentCompanyIdLong", 7L);
        // The stored company id 7 becomes the company_id parameter of the URL the screen loads.
        return start(LaunchActivity.class, intent).findViewById(R.id.launch_webview);
    }

    @Test
    public void savedSessionLoadsTheAppAndOpensMainAtTheAfterSetupPath() {
        CookieManager.getInstance().setCookie(Config.APP_URL, "session=old");
        WebView webView = launch(new Intent());
        // The cookie set before the launch is gone afterwards, and the load carries the token as a
        // bearer header instead.
        assertNull(CookieManager.getInstance().getCookie(Config.APP_URL));
        assertEquals(Config.APP_URL + "?company_id=7", shadowOf(webView).getLastLoadedUrl());
        assertEquals("Bearer jwt.of.ann", shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));

        pageLoads(webView, DATA);
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The after-setup path "/tasks" from the data's location is appended to BASE_URL, and
        // checkPermissions is set so MainActivity asks for notifications.
        assertEquals(Config.BASE_URL + "/tasks", main.getStringExtra("intentUrl"));
        assertTrue(main.getBooleanExtra("checkPermissions", false));
        assertEquals("Ann", application.getCurrentUser().name);
    }

    @Test
    public void failedImageOfTheLaunchPageDoesNotStopTheLaunch() {
        WebView webView = launch(new Intent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With forMainFrame false this is a sub-resource of the page, so its 404 and load error
        // must not raise the dialog that a failing page would.
        WebResourceRequest image = request(Config.BASE_URL + "/logo.png", false);
        client.onReceivedHttpError(webView, image, new WebResourceResponse("image/png", null, 404, "Not Found", Map.of(), null));
        client.onReceivedError(webView, image, null);
        pageLoads(webView, DATA);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void withoutSessionSignInOpens() {
        // Unlike the launch helper, this stores no token, so the screen goes straight to sign-in.
        start(LaunchActivity.class, new Intent());
        assertEquals(SignInActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** Robolectric records startActivities, but not the per-user form that TaskStackBuilder takes. */
    @Implements(Instrumentation.class)
    public static class StackRecordingInstrumentation extends ShadowInstrumentation {
        @Implementation
        protected int execStartActivitiesAsUser(Context who, IBinder thread, IBinder token, Activity target,
                                                Intent[] intents, Bundle options, int userId) {
            // Passing the intents to the recorded form makes each of them readable through
            // nextScreen.
            execStartActivities(who, thread, token, target, intents, options);
            return 0;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = StackRecordingInstrumentation.class)
    public void fromNotificationBuildsTheStackForThePath() {
        // "/tasks/12" is no item's path but matches the tasks pattern, so the stack is
        // MainActivity at "/tasks" with DetailActivity on top.
        pageLoads(launch(new Intent().putExtra("fromNotification", true).putExtra("path", "/tasks/12")), DATA);
        // The last started comes first: DetailActivity above MainActivity at the matching item.
        Intent detail = nextScreen();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("/tasks/12", detail.getStringExtra("path"));
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/tasks", main.getStringExtra("path"));
    }

    @Test
    public void jwtIsKeptEncryptedAndReadBack() {
        ReworkPreferences preferences = new ReworkPreferences(application);
        preferences.addEncryptedData("jwt", "jwt.of.ann");
        // The stored value must not contain the plain token, and decrypting text that was never
        // encrypted gives null instead of throwing.
        assertFalse(preferences.getString("jwt").contains("jwt.of.ann"));
        assertEquals("jwt.of.ann", preferences.getEncryptedString("jwt"));
        assertNull(SecureString.decrypt(application, "not encrypted"));
    }
}
