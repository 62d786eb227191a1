package nl.lansavik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksSession;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start (mvn -q test -Dtest=Start): the app in Robolectric as a phone starts it, the
 * manifest's launcher activity on a fresh install, printing each screen, the URL that its web view
 * loads, and the screen that it opens next. AppTest puts the device parts that Robolectric lacks
 * in place.
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        for (int screens = 0; intent != null && screens < 5; screens++) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            WebView webView = screen.findViewById(R.id.launch_webview);
            if (webView == null) webView = TurbolinksSession.getDefault(screen).getWebView();
            String url = shadowOf(webView).getLastLoadedUrl();
            System.out.println("Screen " + screen.getLocalClassName() + ", its web view loads "
                    + (url == null ? "nothing" : url));
            intent = shadowOf(application).getNextStartedActivity();
            if (intent != null) {
                System.out.println("  opens " + intent.getComponent().getShortClassName());
            }
        }
    }
}
