/*
 * Plain data holders for a company, a navigation item and a user, filled from JSON objects. Each
 * fromJson uses opt getters, so missing keys give 0 or "" instead of throwing, and it returns the
 * same instance so parsing and assignment can be chained. NavigationItem also decides whether a
 * given path belongs to it.
 */
package nl.lansavik.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class Models {
    static class Company {
        public long id;
        public String name;
        public String path;

        Company fromJson(JSONObject json) {
            this.id = json.optLong("id");
            this.name = json.optString("name");
            this.path = json.optString("path");

            return this;
        }
    }

    static class NavigationItem {
        public String name;
        public String title;
        public String path;
        public String icon;
        public String pathPattern;

        NavigationItem fromJson(JSONObject json) {
            this.name = json.optString("name");
            this.title = json.optString("title");
            this.path = json.optString("path");
            this.icon = json.optString("icon");
            // The fallback is null rather than "", so matches can tell that an item has no pattern
            // and skip the regex test.
            this.pathPattern = json.optString("path_pattern", null);

            return this;
        }

        boolean matches(String path) {
            // An exact match ignores case; for example "/Projects" matches an item path of
            // "/projects".
            if (this.path.equalsIgnoreCase(path)) {
                return true;
            }

            if (path != null && pathPattern != null) {
                Pattern pattern = Pattern.compile(pathPattern);
                Matcher matcher = pattern.matcher(path);
                // lookingAt anchors at the start but not the end. For example, pattern
                // "/projects/\d+" matches "/projects/12/edit" but not "/x/projects/12". The
                // pattern is compiled on each call.
                return matcher.lookingAt();
            }

            return false;
        }
    }

    static class User {
        public long id;
        public String name;

        User fromJson(JSONObject json) {
            this.id = json.optLong("id");
            this.name = json.optString("name");

            return this;
        }
    }
}
