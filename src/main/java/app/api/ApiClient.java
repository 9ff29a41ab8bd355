/*
 * Sends a JSON string to the server on a new background thread and returns the result on the main
 * thread. sendAsync starts a RequestTask, which builds headers and the POST body, runs the call,
 * and posts a ResponseDispatcher through App.runOnMainThread. The dispatcher stores the NewToken
 * of a REFRESH_TOKEN response and passes every other result to the listener. The request code
 * travels with the task and comes back unchanged, so callers can tell their responses apart.
 */
package app.api;

import app.glide.AppUtils;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import tj.pgroup.logictj.app.App;

public class ApiClient {
    /**
     * Rebuilt with 25-second timeouts at the start of every RequestTask.run, so it holds the
     * client made by the most recently started request.
     */
    OkHttpClient httpClient;

    /**
     * Gets results on the main thread for every code except REFRESH_TOKEN; when null, results are
     * dropped.
     */
    ResponseListener listener;

    private final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

    private ApiClient(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Built at send time, so a token saved by a refresh response goes out on every later request.
     */
    final Map<String, String> buildHeaders() {
        Map<String, String> map = new HashMap<>();
        map.put("X-Api-Key", "YOUR_API_KEY");
        map.put("Accept", "application/json");
        map.put("Devicemodel", AppUtils.getDeviceName());
        map.put("Progid", "2");
        map.put("X-Device-Id", AppUtils.getAndroidId(App.getInstance()));
        map.put("X-Auth-Token", App.getInstance().getAuthToken());

        return map;
    }

    /**
     * With the system property logic.server set (say http://127.0.0.1:8080), every request goes
     * to that server, keeping the path; without it the URL is sent unchanged.
     */
    static String serverUrl(String url) {
        String server = System.getProperty("logic.server");
        return server == null ? url : server + url.substring(url.indexOf("/index.php/"));
    }

    public static ApiClient create(ResponseListener listener) {
        return new ApiClient(listener);
    }

    /**
     * Returns at once and starts one thread per call; code is normally a ResponseCodes value.
     */
    public void sendAsync(int code, String url, String jsonString) {
        new Thread(new RequestTask(this,url, jsonString, code)).start();
    }

    public interface ResponseListener {
        void onResult(int code, boolean success, String response);
    }


    /**
     * response and success are written on the worker thread and read by ResponseDispatcher only
     * after it is posted to the main thread.
     */
    class RequestTask implements Runnable {
        final ApiClient client;
        final String url;
        final String json;
        final int code;
        String response;
        boolean success;

        RequestTask(ApiClient client, String url, String json, int code) {
            this.client = client;
            this.url = url;
            this.json = json;
            this.code = code;
            response = null;
        }

        @Override
        public void run() {
            try {
                client.httpClient = new OkHttpClient.Builder()
                        .connectTimeout(25, TimeUnit.SECONDS)
                        .writeTimeout(25, TimeUnit.SECONDS)
                        .readTimeout(25, TimeUnit.SECONDS)
                        .build();

                Log.d("AppApiManager", "url: " + url);
                Log.d("AppApiManager", "sendParams length: " + (json == null ? 0 : json.length()));

                // The payload is sent as the form field json in a URL-encoded body.
                FormBody formBody = new FormBody.Builder()
                        .add("json", json)
                        .build();

                Request request = new Request.Builder()
                        .url(serverUrl(url))
                        .post(formBody)
                        .headers(Headers.of(client.buildHeaders()))
                        .build();

                // success means a body was read, whatever the HTTP status; an error page still
                // arrives with success true.
                response = client.httpClient.newCall(request).execute().body().string();
                Log.d("AppApiManager", "onRequest: " + url);
                success = true;
            } catch (IOException e) {
                success = false;
                Log.e("AppApiManager", "IOException: " + e.getMessage());
            } catch (Exception e) {
                // Any other failure, including one from serverUrl, also ends with success false
                // and response null.
                success = false;
                Log.e("AppApiManager", "Exception: " + e.getMessage());
            }

            // Posted after both success and failure, so each request yields exactly one dispatch.
            App.runOnMainThread(new ResponseDispatcher(this));
        }

        class ResponseDispatcher implements Runnable {
            final RequestTask task;

            ResponseDispatcher(RequestTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // Ответ на обновление токена: сохраняем новый токен
                if (task.code == ResponseCodes.REFRESH_TOKEN) {
                    try {
                        JSONObject jsonObject =   new JSONObject(task.response);
                        String token = jsonObject.getString("NewToken");
                        App.getInstance().setAuthToken(token);
                    } catch (Exception e) {
                    }
                } else if (task.client.listener != null) {
                    task.client.listener.onResult(task.code, task.success, task.response);
                }
            }
        }
    }
}
