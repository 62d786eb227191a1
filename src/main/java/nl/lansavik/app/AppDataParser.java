/*
 * Turns one JSON document from the server into app-wide state on ReworkApplication and into
 * ReworkPreferences. parseJson builds the root object, then runs the section readers in a fixed
 * order: navigation, companies, current company, location, user, token. Each section is skipped
 * when its key is absent. A JSONException in any section stops the remaining sections and makes
 * parseJson return false, but sections that already ran keep the values they set.
 */
package nl.lansavik.app;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppDataParser {
    private ReworkApplication application;
    private ReworkPreferences reworkPreferences;
    /**
     * Root of the document last passed to parseJson; every section reader reads it, so they only
     * work after parseJson has assigned it.
     */
    private JSONObject appData;

    AppDataParser(Context context) {
        application = (ReworkApplication) context.getApplicationContext();
        this.reworkPreferences = new ReworkPreferences(context);
    }

    /**
     * Returns true only when every present section parsed; for example, a bad "user" object means
     * the token is never stored, while navigation and companies are already set.
     */
    boolean parseJson(String json) {
        try {
            appData = new JSONObject(json);
            navigationFromJson();
            companiesFromJson();
            companyFromJson();
            locationFromJson();
            userFromJson();
            jwtFromJson();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void navigationFromJson() throws JSONException {
        // "nav" itself is optional, but once present both "items" and "account" are required; a
        // missing "account" throws after the item list has already been set.
        if (!appData.has("nav")) return;

        JSONObject navigation = appData.getJSONObject("nav");
        JSONArray jsonArray = navigation.getJSONArray("items");
        ArrayList<Models.NavigationItem> items = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Models.NavigationItem item = new Models.NavigationItem().fromJson(jsonArray.getJSONObject(i));
            items.add(item);
        }
        application.setNavigationItems(items);

        JSONObject jsonAccount = navigation.getJSONObject("account");
        Models.NavigationItem accountNavigationItem = new Models.NavigationItem().fromJson(jsonAccount);
        application.setAccountNavigationItem(accountNavigationItem);
    }

    private void companiesFromJson() throws JSONException {
        // The application's list is replaced as a whole, so an empty array sets an empty list.
        if (!appData.has("companies")) return;

        JSONArray jsonArray = appData.getJSONArray("companies");
        ArrayList<Models.Company> companies = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Models.Company company = new Models.Company().fromJson(jsonArray.getJSONObject(i));
            companies.add(company);
        }
        application.setCompanies(companies);
    }

    private void companyFromJson() throws JSONException {
        if (!appData.has("company")) return;

        JSONObject jsonObject = appData.getJSONObject("company");
        Models.Company company = new Models.Company().fromJson(jsonObject);
        Utils.debug("Setting current company: " + company.id + " " + company.name);
        application.setCompany(company);
        // Besides the in-memory company, its id is written to preferences under
        // "currentCompanyIdLong".
        reworkPreferences.addData("currentCompanyIdLong", company.id);
    }

    private void locationFromJson() throws JSONException {
        if (!appData.has("location")) return;

        String afterSetupPath = appData.getString("location");
        this.application.setAfterSetupPath(afterSetupPath);
    }

    private void jwtFromJson() throws JSONException {
        // A "token" key holding JSON null is treated like a missing key, so the stored jwt is left
        // as it was rather than overwritten.
        if (!appData.has("token") || appData.isNull("token")) return;

        String jwt = appData.getString("token");
        reworkPreferences.addEncryptedData("jwt", jwt);
    }

    private void userFromJson() throws JSONException {
        if (!appData.has("user")) return;

        JSONObject jsonUser = appData.getJSONObject("user");
        Models.User user = new Models.User().fromJson(jsonUser);
        this.application.setUser(user);
    }
}
