package nl.lansavik.app;

class Config {
    /** The server; the system property "base_url" points the app at another one. */
    static final String BASE_URL = System.getProperty("base_url", BuildConfig.BASE_URL);
    /**Login URL*/
    static final String SIGN_IN_URL = BASE_URL + "/sign_in";
    /**App URL*/
    static final String APP_URL = BASE_URL + "/app";
    /**Url used to register the device with the server. */
    static final String DEVICE_REGISTRATION_URL = BASE_URL + "/devices";

    static final String NOTIFICATION_SENDER_ID = "YOUR_NOTIFICATION_SENDER_ID";

    /**
     * Sent as the User-Agent by the WebView and download requests, e.g. "AndroidRework 1.3.15".
     */
    static final String USER_AGENT = "AndroidRework " + BuildConfig.VERSION_NAME;
}
