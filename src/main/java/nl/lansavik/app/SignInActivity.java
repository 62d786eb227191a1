package nl.lansavik.app;

import android.os.Bundle;

/**
 * Shows the sign-in page. The page calls the bridge's setupApp, which finishes this screen.
 */
public class SignInActivity extends TurbolinksActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbolinks);

        location = Config.SIGN_IN_URL;
        visitLocation();
    }
}
