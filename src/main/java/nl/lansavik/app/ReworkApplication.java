/*
 * Process-wide holder for the data the app needs after setup: navigation items, the account item,
 * companies, the current company, the path to open after setup, and the user. Activities and
 * NavigationHelper read these through getters, and reset clears every one of them together.
 * Nothing here is saved to storage, so the values last only as long as the process.
 */
package nl.lansavik.app;

import android.app.Application;

import java.util.ArrayList;

public class ReworkApplication extends Application {
    private ArrayList<Models.NavigationItem> mNavigationItems;
    private Models.NavigationItem mAccountNavigationItem;
    private ArrayList<Models.Company> mCompanies;
    private Models.Company mCompany;
    private String mAfterSetupPath;
    private Models.User mUser;

    @Override
    public void onCreate() {
        Utils.debug("ReworkApplication created");
        super.onCreate();
    }

    public ArrayList<Models.NavigationItem> getNavigationItems() {
        return mNavigationItems;
    }

    public void setNavigationItems(ArrayList<Models.NavigationItem> navigationItems) {
        mNavigationItems = navigationItems;
    }

    public Models.NavigationItem getAccountNavigationItem() {
        return mAccountNavigationItem;
    }

    public void setAccountNavigationItem(Models.NavigationItem accountNavigationItem) {
        mAccountNavigationItem = accountNavigationItem;
    }

    public ArrayList<Models.Company> getCompanies() { return mCompanies;  }

    public void setCompanies(ArrayList<Models.Company> companies) { mCompanies = companies; }

    public String getAfterSetupPath() { return mAfterSetupPath; }

    public void setAfterSetupPath(String afterSetupPath) { mAfterSetupPath = afterSetupPath; }

    public Models.Company getCompany() {
        return mCompany;
    }

    public void setCompany(Models.Company company) {
        mCompany = company;
    }

    public void clearCompany() {
        mCompany = null;
    }

    public Models.User getCurrentUser() { return mUser; }

    public void setUser(Models.User user) { mUser = user; }

    public void clearUser() { mUser = null; }

    /**
     * A null list and an empty list both count as not initialized.
     */
    public boolean isInitialized() { return getNavigationItems() != null && getNavigationItems().size() > 0; }

    /**
     * Clears all six fields, unlike clearCompany and clearUser, which each clear one.
     */
    public void reset() {
        mNavigationItems = null;
        mAccountNavigationItem = null;
        mCompanies = null;
        mCompany = null;
        mAfterSetupPath = null;
        mUser = null;
    }
}
