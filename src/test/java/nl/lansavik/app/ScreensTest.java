/*
 * Robolectric tests of the screens that run on the shared Turbolinks session. They cover sign-in
 * through the bridge; MainActivity's visits, title, drawer and restarts; DetailActivity's toolbar;
 * the hand-over to LaunchActivity; and the HTTP error dialogs. They also cover parsing the page's
 * data into navigation items and stacks. Most tests first parse DATA, which gives two items, two
 * companies with 7 current, and the user Ann. The helpers find the bridge on the session WebView
 * and collect one menu group's items in order.
 */
package nl.lansavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTest {
    private ReworkJavascriptInterface bridge() {
        // The interface sits on the session WebView, where the last screen that visited attached
        // it.
        return (ReworkJavascriptInterface) shadowOf(sessionWebView())
                .getJavascriptInterface(TurbolinksActivity.JAVASCRIPT_INTERFACE);
    }

    /**
     * Items keep their menu order, so index 0 is the first item of the group.
     */
    private static List<MenuItem> group(Menu menu, int groupId) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) items.add(menu.getItem(i));
        }
        return items;
    }

    @Test
    public void signInPageSetsUpTheAppThroughTheBridge() {
        // A null intent is enough, as SignInActivity always loads SIGN_IN_URL.
        SignInActivity signIn = start(SignInActivity.class, null);
        assertEquals(Config.SIGN_IN_URL, shadowOf(sessionWebView()).getLastLoadedUrl());

        // setupApp parses the data, opens MainActivity at its location, finishes sign-in and keeps
        // the token encrypted.
        bridge().setupApp(DATA);
        Intent main = nextScreen();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/tasks", main.getStringExtra("path"));
        assertTrue(signIn.isFinishing());
        assertEquals("jwt.of.ann", new ReworkPreferences(application).getEncryptedString("jwt"));
    }

    @Test
    public void signInWithoutCompanyOrWithBadDataStaysAndLoginErrorsToast() {
        SignInActivity signIn = start(SignInActivity.class, null);
        // Data without a company gives a toast and text that is not JSON starts nothing; in both
        // cases sign-in stays open.
        bridge().setupApp("{'location':'/tasks'}");
        assertEquals(application.getString(R.string.no_current_company), ShadowToast.getTextOfLatestToast());
        bridge().setupApp("not json");
        assertNull(nextScreen());
        assertFalse(signIn.isFinishing());

        bridge().handleLoginErrors();
        assertEquals(application.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreenVisitsItsLocationTitlesItAndAsksForNotifications() {
        // With checkPermissions true the screen requests POST_NOTIFICATIONS as it opens.
        MainActivity main = mainAt("/tasks", true);
        WebView webView = sessionWebView();
        assertEquals(Config.BASE_URL + "/tasks", shadowOf(webView).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Null data only finishes the page, whose title then becomes the action bar title.
        pageLoads(webView, null);
        assertEquals(webView.getTitle(), main.getSupportActionBar().getTitle());
    }

    @Test
    public void mainScreenRevisitsWhenBackUnlessJustRestoredFromBackground() {
        MainActivity main = mainAt("/plan");
        WebView webView = sessionWebView();
        // Loading another URL first makes a revisit show up as a change of the last loaded URL.
        webView.loadUrl("about:blank");
        main.onRestart();
        assertEquals(Config.BASE_URL + "/plan", shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl("about:blank");
        // A set appInBackgroundAt marks a return from background, and onRestart then leaves the
        // WebView as it is.
        main.appInBackgroundAt = new Date();
        main.onRestart();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void destroyedScreenNoLongerObservesTheApp() {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The count must be back where it was after a screen is set up and destroyed, so each
        // screen removes its process lifecycle observer.
        int observers = process.getObserverCount();
        Robolectric.buildActivity(SignInActivity.class).setup().destroy();
        assertEquals(observers, process.getObserverCount());
    }

    @Test
    public void setupCompanyIfRequiredHandsOverToLaunchWithoutStateOrForAnotherCompany() {
        // No data was parsed, so the application is not initialized, and the screen passes its
        // extras to LaunchActivity and finishes.
        MainActivity main = start(MainActivity.class, new Intent().putExtra("path", "/plan"));
        assertTrue(main.isFinishing());
        Intent launch = nextScreen();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("/plan", launch.getStringExtra("path"));

        // company_id=7 matches the current company and the screen stays; company_id=8 names
        // another company and sends the user through LaunchActivity.
        assertFalse(mainAt("/plan?company_id=7").isFinishing());
        assertNull(nextScreen());
        assertTrue(mainAt("/plan?company_id=8").isFinishing());
        assertEquals(LaunchActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void drawerShowsItemsCompaniesHeaderAndVersion() {
        // Tasks gets checked through its path_pattern, though no item has the exact path
        // "/tasks/12/edit".
        MainActivity main = mainAt("/tasks/12/edit");
        NavigationView navigation = main.findViewById(R.id.main_navigation);
        Menu menu = navigation.getMenu();

        List<MenuItem> items = group(menu, R.id.primary_navigation_items);
        assertEquals("Tasks", items.get(0).getTitle());
        assertTrue(items.get(0).isChecked());
        assertFalse(items.get(1).isChecked());
        List<MenuItem> companies = group(menu, R.id.company_switch_navigation_items);
        assertEquals(2, companies.size());
        // Only the first company, 7, which is the current one, has an action view.
        assertNotNull(companies.get(0).getActionView());
        assertNull(companies.get(1).getActionView());
        assertEquals("Lansavik", ((TextView) navigation.getHeaderView(0).findViewById(R.id.drawer_company_name)).getText());
        assertEquals("Ann", ((TextView) navigation.getHeaderView(0).findViewById(R.id.drawer_user_name)).getText());
        assertEquals(application.getString(R.string.app_version, BuildConfig.VERSION_NAME),
                menu.findItem(R.id.app_version).getTitle());
    }

    @Test
    public void drawerTapsOpenItemCompanyAccountAndSignOut() {
        MainActivity main = mainAt("/tasks");
        NavigationView navigation = main.findViewById(R.id.main_navigation);
        MenuBuilder menu = (MenuBuilder) navigation.getMenu();

        // performItemAction runs the drawer's selection just as a tap would.
        menu.performItemAction(group(menu, R.id.primary_navigation_items).get(1), 0);
        Intent item = nextScreen();
        assertEquals(MainActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("/plan", item.getStringExtra("path"));

        // Choosing company 8 goes through LaunchActivity, which then loads the app URL with
        // company_id=8.
        menu.performItemAction(group(menu, R.id.company_switch_navigation_items).get(1), 0);
        WebView launchWebView = start(LaunchActivity.class, nextScreen()).findViewById(R.id.launch_webview);
        assertEquals(Config.APP_URL + "?company_id=8", shadowOf(launchWebView).getLastLoadedUrl());

        // Tapping the header opens the account path in DetailActivity.
        navigation.getHeaderView(0).performClick();
        Intent account = nextScreen();
        assertEquals(DetailActivity.class.getName(), account.getComponent().getClassName());
        assertEquals("/account", account.getStringExtra("path"));

        // Sign-out resets the application and drops the stored token before it shows sign-in.
        menu.performIdentifierAction(R.id.action_sign_out, 0);
        assertEquals(SignInActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertFalse(application.isInitialized());
        assertNull(new ReworkPreferences(application).getString("jwt"));
    }

    @Test
    public void detailShowsItsPathUnderAToolbarWithUp() {
        new AppDataParser(application).parseJson(DATA);
        // Parsing the data first lets setupCompanyIfRequired return false, so the screen stays and
        // visits its path.
        DetailActivity detail = start(DetailActivity.class, new Intent().putExtra("path", "/tasks/12"));
        assertEquals(Config.BASE_URL + "/tasks/12", shadowOf(sessionWebView()).getLastLoadedUrl());

        assertTrue((detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up arrow leads to MainActivity as the parent activity.
        assertEquals(MainActivity.class.getName(), detail.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void httpErrorsShowTheirDialogs() {
        mainAt("/tasks");
        // 418 has no message of its own and falls back to the general error.
        int[][] messages = {{404, R.string.page_not_found}, {403, R.string.forbidden_message},
                {500, R.string.internal_server_error}, {418, R.string.general_error}};
        for (int[] message : messages) {
            httpError(sessionWebView(), message[0]);
            assertEquals(application.getString(message[1]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }

        // 401 opens sign-in instead of a message dialog.
        httpError(sessionWebView(), 401);
        assertEquals(SignInActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    @Test
    public void unavailableRetriesAndBackCloses() {
        // With a token stored, LaunchActivity loads the app, so its WebView exists to receive the
        // 503.
        new ReworkPreferences(application).addEncryptedData("jwt", "jwt.of.ann");
        LaunchActivity launch = start(LaunchActivity.class, new Intent());
        WebView webView = launch.findViewById(R.id.launch_webview);
        httpError(webView, 503);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(application.getString(R.string.service_unavailable_message), shadowOf(dialog).getMessage());
        // The positive button reloads the page once; on the second 503 the negative button
        // finishes the screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        httpError(webView, 503);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(launch.isFinishing());
    }

    @Test
    public void updateRequiredOpensTheStorePage() {
        mainAt("/tasks");
        // 426 asks for an update, and the positive button opens the app's Play Store page in the
        // store app.
        httpError(sessionWebView(), 426);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(application.getString(R.string.update_required_message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = nextScreen();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=nl.lansavik.app", store.getDataString());
    }

    @Test
    public void appDataSectionsAreAppliedOnlyWhenPresentAndMissingItemsAbortTheRest() throws Exception {
        AppDataParser parser = new AppDataParser(application);
        parser.parseJson(DATA);
        // Data holding only a location changes the after-setup path, leaves the company and items
        // untouched, and still returns true.
        assertTrue(parser.parseJson("{'location':'/plan'}"));
        assertEquals("/plan", application.getAfterSetupPath());
        assertEquals(7, application.getCompany().id);
        assertEquals(2, application.getNavigationItems().size());

        // A nav without items makes parseJson return false, and company 9 in the same data is
        // applied neither in memory nor in preferences.
        assertFalse(parser.parseJson("{'nav':{'account':{}},'company':{'id':9}}"));
        assertEquals(7, application.getCompany().id);
        assertEquals(7, new ReworkPreferences(application).getLong("currentCompanyIdLong"));
    }

    @Test
    public void navigationItemMatchesExactPathThenAnchoredPattern() throws Exception {
        Models.NavigationItem tasks = new Models.NavigationItem().fromJson(
                new JSONObject("{'path':'/tasks','path_pattern':'/tasks'}"));
        // Matching ignores case, and the pattern is anchored at the start, so "/tasks/12/edit"
        // matches and "/plan/tasks" does not; plan has no pattern and matches only its exact path.
        assertTrue(tasks.matches("/TASKS"));
        assertTrue(tasks.matches("/tasks/12/edit"));
        assertFalse(tasks.matches("/plan/tasks"));
        Models.NavigationItem plan = new Models.NavigationItem().fromJson(new JSONObject("{'path':'/plan'}"));
        assertFalse(plan.matches("/plan/1"));
    }

    @Test
    public void buildStackOpensTopLevelPathsAloneAndDetailsAboveMain() {
        new AppDataParser(application).parseJson(DATA);
        // "/plan" is an item's own path, so the stack is that one screen.
        Intent[] topLevel = NavigationHelper.buildStack(application, "/plan").getIntents();
        assertEquals(1, topLevel.length);
        assertEquals("/plan", topLevel[0].getStringExtra("path"));

        // "/reports/3" matches no item, so the stack puts DetailActivity above a MainActivity
        // without a path.
        Intent[] detail = NavigationHelper.buildStack(application, "/reports/3").getIntents();
        assertEquals(2, detail.length);
        assertNull(detail[0].getStringExtra("path"));
        assertEquals(DetailActivity.class.getName(), detail[1].getComponent().getClassName());
        assertEquals("/reports/3", detail[1].getStringExtra("path"));
    }
}
