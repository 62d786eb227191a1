/*
 * Ends the user's session. resetSession clears the WebView cache, the default Turbolinks session,
 * all cookies, the application state, the Firebase device registration and the stored preferences;
 * signOut runs it and then opens SignInActivity in place of the current activity.
 */
package nl.lansavik.app;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.appcompat.app.AppCompatActivity;

import com.basecamp.turbolinks.TurbolinksSession;

class SessionHelper {

  static void signOut(Context context, AppCompatActivity activity) {
    resetSession(context);
    showSignIn(context, activity);
  }

  static void resetSession(Context context) {
    TurbolinksSession.getDefault(context).getWebView().clearCache(true);
    TurbolinksSession.resetDefault();
    // The null callback means the cookies are removed asynchronously, with no completion signal.
    CookieManager.getInstance().removeAllCookies(null);
    ((ReworkApplication) context.getApplicationContext()).reset();
    FirebaseHelper.unregisterDevice(context);
    (new ReworkPreferences(context)).clearAll();
  }

  private static void showSignIn(Context context, AppCompatActivity activity) {
    Intent intent = new Intent(context, SignInActivity.class);
    activity.startActivity(intent);
    // no transition animation
    activity.overridePendingTransition(0, 0);
    // Finishing the current activity keeps Back from returning to a signed-in screen.
    activity.finish();
  }
}
