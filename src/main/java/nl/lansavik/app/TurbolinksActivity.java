package nl.lansavik.app;

import android.content.Intent;
import android.webkit.WebView;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;

/**
 * Base for the screens that show the web app in the default Turbolinks session, with the
 * JavaScript bridge attached.
 */
public abstract class TurbolinksActivity extends BaseActivity implements TurbolinksAdapter {
    /** The name under which the page finds ReworkJavascriptInterface. */
    static final String JAVASCRIPT_INTERFACE = "ReworkAndroid";

    protected String location;
    protected TurbolinksView turbolinksView;

    protected void setupTurbolinks() {
        WebView webView = TurbolinksSession.getDefault(this).getWebView();
        webView.getSettings().setUserAgentString(Config.USER_AGENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new ReworkJavascriptInterface(this, this), JAVASCRIPT_INTERFACE);
    }

    /** Visits the location in this screen's turbolinks_view. */
    protected void visitLocation() {
        setupTurbolinks();
        turbolinksView = findViewById(R.id.turbolinks_view);

        TurbolinksSession
                .getDefault(this)
                .activity(this)
                .adapter(this)
                .view(turbolinksView)
                .visit(location);
    }

    /**
     * Starts LaunchActivity with this intent's extras when the in-memory state is gone, as after
     * the process was restarted, or when the intent names another company than the current one.
     */
    protected boolean setupCompanyIfRequired() {
        long companyId = companyIdFromIntent();
        Models.Company company = application.getCompany();
        if (application.isInitialized()
                && (companyId <= 0 || (company != null && company.id == companyId))) {
            return false;
        }

        Utils.debug(getLocalClassName(), "setup company " + companyId);
        Intent intent = new Intent(this, LaunchActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        return true;
    }

    @Override
    public void visitCompleted() {
        Utils.debug(getLocalClassName(), "visitCompleted " + location);
    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        handleError(statusCode);
    }
}
