package nl.lansavik.app;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows a path or URL from the intent, under a toolbar whose up arrow returns to MainActivity.
 */
public class DetailActivity extends TurbolinksActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turbolinks);

        // Opened from a notification after the process was restarted, LaunchActivity sets up
        // first and builds the stack.
        if (setupCompanyIfRequired()) {
            finish();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        location = urlFromIntent();
        visitLocation();
    }
}
