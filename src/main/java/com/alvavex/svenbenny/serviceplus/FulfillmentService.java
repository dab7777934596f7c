package com.alvavex.svenbenny.serviceplus;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The running service of the app: its settings, read from assets/app_config.json, and the role of
 * the signed-in user. The app's start makes it and keeps it in {@link #service}.
 */
public class FulfillmentService {

    public static FulfillmentService service;

    private final AppConfig mAppConfig;
    private String userRole;
    private boolean oAuthEnabled;

    public FulfillmentService(Context context) throws IOException {
        try (Reader reader = new InputStreamReader(context.getAssets().open("app_config.json"), StandardCharsets.UTF_8)) {
            mAppConfig = new Gson().fromJson(reader, AppConfig.class);
        }
    }

    public static FulfillmentService getService() {
        return service;
    }

    public AppConfig getMAppConfig() {
        return mAppConfig;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

    public void setOAuthEnabled(boolean oAuthEnabled) {
        this.oAuthEnabled = oAuthEnabled;
    }

    /**
     * The sign-in settings: the classic OAuth URLs and client, and the OpenID ones.
     */
    public static class AppConfig {
        public String baseUrl;
        public String entireUrl;
        public String redirectUri;
        public String clientId;
        public String clientSecret;
        public String openIdLaunchUrl;
        public String openIdBaseUrl;
        public String openIdRedirectUri;
        public String openIdLogOutUrl;
        public String openIdClientId;
        public String openIdTokenUrl;
        public String openIdUserInfoUrl;
        public String openIdRoleApiUrl;
    }
}
