/*
 * Fills an activity's navigation drawer from the data held in ReworkApplication, and builds the
 * back stack used when a notification opens a path. setupNavigation stores the application, the
 * drawer views and the current path in static fields that the other helpers read, so it must run
 * before them. With no navigation items it stops after storing those fields and leaves the drawer
 * unfilled. Menu entries start MainActivity with a path, and company entries start LaunchActivity
 * with a company id. buildStack decides whether a path is a top-level item or a detail page, and
 * stacks MainActivity under DetailActivity for details.
 */
package nl.lansavik.app;

import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

class NavigationHelper {
    /**
     * The location without BASE_URL, compared with item paths to decide which entry is checked.
     */
    private static String currentPath;
    private static NavigationView navigationView;
    private static ReworkApplication application;
    private static DrawerLayout drawerLayout;

    static void setupNavigation(Context context, AppCompatActivity activity,
                                String path) {
        application = (ReworkApplication) context.getApplicationContext();
        navigationView = activity.findViewById(R.id.main_navigation);
        drawerLayout = activity.findViewById(R.id.main_drawer);

        // replaceFirst reads BASE_URL as a regular expression; a location of BASE_URL +
        // "/projects" becomes "/projects".
        currentPath = path.replaceFirst(Config.BASE_URL, "");

        if (!navigationIsInitialized()) {
            return;
        }

        addMenuItems(context, activity);
        addCompanies(activity);
        setCompanyName();
        setUserName();
        setVersion();
        setNavigationListener(context, activity);
        setupActionBarDrawerToggle(activity);
    }

    private static void addMenuItems(Context context, AppCompatActivity activity) {
        Menu menu = navigationView.getMenu();
        // The running index becomes each item's menu id, so items get ids 0, 1, 2 in list order.
        int menuIndex = 0;
        for (Models.NavigationItem navigationItem : application.getNavigationItems()) {
            addMenuItem(menu, navigationItem, menuIndex++, context, activity);
        }
    }

    private static void addCompanies(AppCompatActivity activity) {
        Menu menu = navigationView.getMenu();
        ArrayList<Models.Company> companies = application.getCompanies();
        if (companies == null) { return; }

        // The company switcher appears only with two or more companies; a single company adds no
        // entries.
        if (companies.size() > 1) {
            int index = 0;
            for (Models.Company company : companies) {
                addCompany(menu, company, index++, activity);
            }
        }
    }

    private static void setNavigationListener(Context context, AppCompatActivity activity) {
        navigationView.setNavigationItemSelectedListener(
                item -> {
                    int itemId = item.getItemId();
                    if (itemId == R.id.action_sign_out) {
                        SessionHelper.signOut(context, activity);
                    } else {
                        Intent intent = item.getIntent();
                        // Tapping the entry that is already checked, or the current company, only
                        // closes the drawer.
                        if (!item.isChecked() && !intent.getBooleanExtra("isCurrentCompany", false)) {
                            activity.startActivity(intent);
                            // Passing 0, 0 turns off the transition animation, so the new screen
                            // replaces the old one without sliding.
                            activity.overridePendingTransition(0, 0);
                        }
                    }

                    drawerLayout.closeDrawer(GravityCompat.START);
                    // Returning true marks the selection as handled.
                    return true;
                });
        navigationView.getHeaderView(0).setOnClickListener(
                v -> {
                    Intent intent = new Intent(context, DetailActivity.class);
                    // The drawer header opens the account item's path in DetailActivity.
                    intent.putExtra("path", application.getAccountNavigationItem().path);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
        );
    }

    private static void setupActionBarDrawerToggle(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.main_drawer);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        activity, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState sets the toolbar's drawer icon to match whether the drawer is open now.
        toggle.syncState();
    }

    private static void setCompanyName() {
        TextView companyNameView = navigationView.getHeaderView(0).findViewById(R.id.drawer_company_name);
        Models.Company company = application.getCompany();
        if (companyNameView != null && company != null) {
            companyNameView.setText(company.name);
        }
    }

    private static void setUserName() {
        TextView userNameView = navigationView.getHeaderView(0).findViewById(R.id.drawer_user_name);
        Models.User user = application.getCurrentUser();
        if (userNameView != null && user != null) {
            userNameView.setText(user.name);
        }
    }

    private static void setVersion() {
        MenuItem appVersion = navigationView.getMenu().findItem(R.id.app_version);
        // VERSION_NAME is formatted into the app_version string resource.
        String version = navigationView.getResources().getString(R.string.app_version, BuildConfig.VERSION_NAME);
        appVersion.setTitle(version);
    }

    private static void addMenuItem(Menu menu, Models.NavigationItem navigationItem, int menuIndex, Context context, AppCompatActivity activity) {
        // The item joins the primary group with order 0, so entries keep the order they were added
        // in.
        MenuItem menuItem = menu.add(R.id.primary_navigation_items, menuIndex, 0, navigationItem.title);
        setMenuItemIcon(menuItem, navigationItem, context);

        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("path", navigationItem.path);
        intent.putExtra("menuName", navigationItem.name);
        menuItem.setIntent(intent);
        // The entry is checked when the current path equals its path or fits its pattern.
        menuItem.setChecked(navigationItem.matches(currentPath));
    }

    private static void addCompany(Menu menu, Models.Company company, int menuIndex, AppCompatActivity activity) {
        MenuItem menuItem = menu.add(R.id.company_switch_navigation_items, menuIndex, 0, company.name);

        // Going through LaunchActivity lets it read companyId and load the setup URL for that
        // company.
        Intent intent = new Intent(activity, LaunchActivity.class);
        intent.putExtra("path", company.path);
        intent.putExtra("menuName", company.name);
        intent.putExtra("companyId", company.id);

        // The current company gets a marker view, and its intent is flagged so the listener
        // ignores taps on it.
        if (application.getCompany().id == company.id) {
            menuItem.setActionView(R.layout.current_company_icon);
            intent.putExtra("isCurrentCompany", true);
        }

        menuItem.setIntent(intent);
    }

    private static void setMenuItemIcon(MenuItem menuItem, Models.NavigationItem navigationItem, Context context) {
        menuItem.setIcon(Utils.textIcon(context, navigationItem.icon, 20));
    }

    private static boolean navigationIsInitialized() {
        // False for both a null list and an empty one, the same test as
        // ReworkApplication.isInitialized.
        return application.getNavigationItems() != null && !application.getNavigationItems().isEmpty();
    }

    static TaskStackBuilder buildStack(Context context, String path) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // add main most-left stack because everything is based on that
        Intent mainIntent = new Intent(context, MainActivity.class);
        // These flags clear the existing task, so the built stack replaces whatever was open.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // check if path has a matching nav item
        boolean isTopLevel = false;
        ArrayList<Models.NavigationItem> navigationItems = ((ReworkApplication) context.getApplicationContext()).getNavigationItems();

        if (navigationItems != null) {
            for (Models.NavigationItem item : navigationItems) {
                // A path counts as top level only by exact, case-insensitive equality; patterns
                // are not used here.
                if (path != null && path.equalsIgnoreCase(item.path)) {
                    isTopLevel = true;
                    break;
                }
            }
        }

        // A null path goes to the else branch and reaches MainActivity as a null "path" extra.
        if (path != null && !isTopLevel) {

            // if not, then its a detail, so build stack
            Intent detailIntent = new Intent(context, DetailActivity.class);
            detailIntent.putExtra("path", path);
            detailIntent.putExtra("fromNotification", true);

            // now lets see which nav item has the matching path pattern to show above the detail in the stack
            // otherwise MainActivity will be used
            if (navigationItems != null) {
                for (Models.NavigationItem item : navigationItems) {
                    // Exact matches were ruled out above, so only a pattern can match here. For
                    // example, "/projects/12" with an item pattern "/projects" puts "/projects"
                    // under the detail page. If no item matches, MainActivity gets no path extra.
                    if (item.matches(path)) {
                        mainIntent.putExtra("path", item.path);
                        break;
                    }
                }
            }

            // addParentStack adds MainActivity's declared parents, then the main intent and the
            // detail intent follow, so Back from the detail page lands on MainActivity.
            stackBuilder.
                    addParentStack(MainActivity.class)
                    .addNextIntent(mainIntent)
                    .addNextIntent(detailIntent);

        } else {
            // in case of top level or something we dont recognize
            // simply take the given path
            mainIntent.putExtra("path", path);
            mainIntent.putExtra("fromNotification", true);
            // The declared parents of MainActivity go in first, then the main intent on top.
            stackBuilder.addNextIntentWithParentStack(mainIntent);
        }

        return stackBuilder;
    }
}
