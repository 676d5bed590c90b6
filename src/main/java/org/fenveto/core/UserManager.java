/*
 * Gathers device and app details into a form map and posts it asynchronously to a remote
 * debug-info endpoint. It also stores GDPR consent settings in a private shared-preferences file.
 * One lazily created instance is shared, and sending needs a live Context for location, package
 * and version lookups.
 */
package org.fenveto.core;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import sdk.internal.HttpClientProvider;
import sdk.internal.Logger;
import sdk.internal.RequestListener;
import sdk.internal.ResponseCallback;
import sdk.internal.SdkUtils;

public class UserManager {

    private static UserManager instance;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static UserManager getInstance() {
        if (instance == null)
            instance = new UserManager();
        return instance;
    }

    public void sendUserInfo(@NonNull Context context, @Nullable String message, @Nullable RequestListener callback) {
        // A null message is replaced, so the form always carries a message field.
        if (message == null) message = "No message.";
        OkHttpClient client = HttpClientProvider.getClient();
        Map<String, String> params = new HashMap<>();
        params.put("uuid", SdkUtils.getUuid(context));
        // Each encode has its own try block, so a failure drops only that key and the rest are
        // still sent.
        try {
            params.put("make", URLEncoder.encode(Build.MANUFACTURER, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.log(Logger.ERROR, e.getMessage(), e);
        }

        try {
            params.put("model", URLEncoder.encode(Build.MODEL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.log(Logger.ERROR, e.getMessage(), e);
        }
        // The country key is added only when the lookup yields a non-null code.
        String countryCode = LocManager.getInstance(context).getLocation(context).countryCode;
        if (countryCode != null) {
            params.put("country", countryCode);
        }
        params.put("bundleid", context.getApplicationContext().getPackageName());
        params.put("appversion", SdkUtils.getAppVersion(context));
        params.put("libversion", "0.9.898");
        try {
            params.put("osversion", URLEncoder.encode(Build.VERSION.RELEASE + "", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Logger.log(Logger.ERROR, e.getMessage(), e);
        }
        params.put("message", message);

        RequestBody body = SdkUtils.buildRequestBody(params);
        okhttp3.Request request = new okhttp3.Request.Builder().url("https://sdk-host.example/v/debuginfo.php").post(body).build();
        // Enqueue returns at once; the outcome reaches the optional listener later, wrapped in
        // ResponseCallback, on an OkHttp worker thread.
        client.newCall(request).enqueue(new ResponseCallback(callback));
    }

    public void setGdprConsentRequired(boolean isConsentRequired, @NonNull Context context) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putBoolean("gcr", isConsentRequired).apply();
    }

    public void setGdprConsentString(@Nullable String consentString, @NonNull Context context) {
        // Null is stored as an empty string, so this key never holds null from this path.
        if (consentString == null) consentString = "";
        context.getSharedPreferences("PERMANENT_CONFIG_PREFS", Context.MODE_PRIVATE).edit().putString("gcs", consentString).apply();
    }

}
