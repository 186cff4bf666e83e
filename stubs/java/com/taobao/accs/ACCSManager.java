// Stand-in for the ACCS long-link SDK (com.taobao.accs), not served by any registry: sending data.
// The host has no long link, so a frame goes by HTTP to the replacement server (POST
// accs/v1/send under the API setting tuding.api.base_url, with the user the link is bound to as
// userId); the frame it answers is handed, as data, to the app's ACCS service (the TaoBaseService
// its manifest declares), started with it.
package com.taobao.accs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taobao.accs.base.TaoBaseService;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ACCSManager {

    private static final String TAG = "ACCSManager";
    private static final ExecutorService sLink = Executors.newSingleThreadExecutor();

    /** Sends the request's data in the background; returns its dataId. */
    public static String sendData(Context context, AccsRequest request) {
        Context app = context.getApplicationContext();
        sLink.execute(() -> {
            try {
                byte[] answer = post(request);
                if (answer != null) {
                    new Handler(Looper.getMainLooper()).post(() -> deliver(app, request, answer));
                }
            } catch (Exception e) {
                Log.w(TAG, "send failed: " + request.dataId, e);
            }
        });
        return request.dataId;
    }

    /** The server's answer frame, or null when it answers none; the link's user goes along as userId. */
    private static byte[] post(AccsRequest request) throws Exception {
        String base = System.getProperty("tuding.api.base_url");
        if (base == null || base.isEmpty()) {
            Log.w(TAG, "no server to send to");
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "accs/v1/send?userId=" + request.userId).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.data);
        }
        JSONObject envelope;
        try (InputStream in = connection.getInputStream()) {
            envelope = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        if (envelope.optInt("code") != 200 || !envelope.has("data")) {
            Log.w(TAG, "no answer: " + envelope.optString("message"));
            return null;
        }
        return envelope.getJSONObject("data").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void deliver(Context app, AccsRequest request, byte[] answer) {
        try {
            for (ServiceInfo s : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                if (TaoBaseService.class.isAssignableFrom(Class.forName(s.name))) {
                    app.startService(new Intent().setClassName(app, s.name)
                            .putExtra("serviceId", request.serviceId).putExtra("userId", request.userId)
                            .putExtra("dataId", request.dataId).putExtra("data", answer));
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            Log.w(TAG, "no ACCS service", e);
        }
    }

    /** Data for a service of the app's server. */
    public static class AccsRequest {
        public final String userId;
        public final String serviceId;
        public final byte[] data;
        public final String dataId;

        public AccsRequest(String userId, String serviceId, byte[] data, String dataId) {
            this.userId = userId;
            this.serviceId = serviceId;
            this.data = data;
            this.dataId = dataId;
        }
    }
}
