/*
 * Registers this device's Firebase Cloud Messaging token with the backend over Volley, and
 * unregisters it again. setupFirebaseMessaging fetches the current token and posts it only when it
 * differs from the value stored under "deviceToken" in ReworkPreferences. A successful post stores
 * the token, so the stored value is the token the server last accepted. unregisterDevice reads
 * that stored value and sends a DELETE for it, then drops the stored value whether the call
 * succeeds or fails.
 */
package nl.lansavik.app;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

class FirebaseHelper {
    static void setupFirebaseMessaging(Context context) {
        Utils.debug("Setup Firebase messaging");
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(task -> {
                // A failed token fetch is only logged; nothing is sent and the stored token is
                // left as it was.
                if (!task.isSuccessful()) {
                    Utils.error("Fetching FCM registration token failed", task.getException());
                    return;
                }
                String token = task.getResult();
                ReworkPreferences preferences = new ReworkPreferences(context);
                String deviceToken = preferences.getString("deviceToken");
                // A null stored value means no token is registered, so a post goes out. That is
                // the case on first run, or after onNewToken or unregisterDeviceToken removed the
                // value. An equal token skips the request.
                if (deviceToken == null || !deviceToken.equals(token)) {
                    registerDeviceToken(token, context);
                }
            });
    }

    private static void registerDeviceToken(String token, Context context) {
        // Only the first ten characters of the token go to the log.
        Utils.debug("Register device - " + token.substring(0, 10) + "...");
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                Config.DEVICE_REGISTRATION_URL,
                response -> {
                    Utils.debug("Device registered");
                    ReworkPreferences preferences = new ReworkPreferences(context);
                    // The token is stored only after the server answers with success, so a failed
                    // post leaves the old value and the next setup call compares and posts again.
                    preferences.addData("deviceToken", token);
            },
                error -> Utils.error("Unable to register device", error)) {

            @Override
            protected Map<String, String> getParams() {
                // These are form fields of the POST body, with bracketed keys that group the three
                // values under "device".
                Map<String, String> params = new HashMap<>();
                params.put("device[token]", token);
                params.put("device[name]", Utils.getDeviceName());
                params.put("device[platform]", "android");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // The JWT is read from encrypted preferences when Volley asks for the headers, not
                // when the request is built.
                String jwt = new ReworkPreferences(context).getEncryptedString("jwt");
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + jwt);
                params.put("User-agent", Config.USER_AGENT);
                return params;
            }
        };

        // Each call creates a new request queue, stopped once its request has finished.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop();
        });
        requestQueue.add(stringRequest);
    }

    static void unregisterDevice(Context context) {
        ReworkPreferences preferences = new ReworkPreferences(context);
        // With nothing stored there is nothing registered to remove, so no request is sent.
        String token = preferences.getString("deviceToken");
        if (token != null) {
            unregisterDeviceToken(token, context);
        }
    }

    private static void unregisterDeviceToken(String token, Context context) {
        Utils.debug("Unregister device - " + token.substring(0, 10) + "...");
        ReworkPreferences preferences = new ReworkPreferences(context);
        // The token is part of the URL path, as DEVICE_REGISTRATION_URL + "/" + token.
        StringRequest stringRequest = new StringRequest(
                Request.Method.DELETE,
                Config.DEVICE_REGISTRATION_URL + "/" + token,
                response -> {
                    preferences.removeData("deviceToken");
                    Utils.debug("Device unregistered");
                },
                error -> {
                    // The stored token is dropped on failure too, so the next
                    // setupFirebaseMessaging finds null and registers the token again.
                    preferences.removeData("deviceToken");
                    Utils.error("Unable to unregister device", error);
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("device[token]", token);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Unlike registration, this request carries no Authorization header, only the user
                // agent.
                Map<String, String> params = new HashMap<>();
                params.put("User-agent", Config.USER_AGENT);
                return params;
            }
        };

        RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestQueue.stop();
        });
        requestQueue.add(stringRequest);
    }
}
