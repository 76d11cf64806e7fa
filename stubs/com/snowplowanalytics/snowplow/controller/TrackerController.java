// Stand-in for the Snowplow tracker library's tracker: sends each event with namespace and user id over HTTP on one background thread.
package com.snowplowanalytics.snowplow.controller;

import android.util.Log;

import com.snowplowanalytics.snowplow.event.SelfDescribing;
import com.snowplowanalytics.snowplow.network.HttpMethod;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackerController {
    private final String namespace;
    private final String endpoint;
    private final HttpMethod method;
    private final Subject subject = new Subject();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TrackerController(String namespace, String endpoint, HttpMethod method) {
        this.namespace = namespace;
        this.endpoint = endpoint;
        this.method = method;
    }

    public Subject getSubject() { return subject; }

    /** Takes the event and the current user id now; sends them later on the tracker's thread. */
    public void track(SelfDescribing event) {
        // These payload fields are this stub's own; the Snowplow tracker sends its events in the
        // tracker-protocol format instead.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("namespace", namespace);
        payload.put("user_id", subject.getUserId());
        payload.put("schema", event.getEventData().getSchema());
        payload.put("data", new JSONObject(event.getEventData().getData()));
        // Each event is sent straight away in its own request and is dropped if sending fails,
        // whereas the Snowplow library keeps events in a store and sends them in batches with
        // retries.
        executor.execute(() -> send(payload));
    }

    private void send(Map<String, Object> payload) {
        try {
            HttpURLConnection connection;
            if (method == HttpMethod.GET) {
                StringBuilder query = new StringBuilder();
                for (Map.Entry<String, Object> entry : payload.entrySet()) {
                    if (entry.getValue() == null) continue;
                    query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
                }
                connection = (HttpURLConnection) new URL(endpoint + query).openConnection();
            } else {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code >= 400) Log.w("Snowplow", "Collector answered " + code);
        } catch (IOException e) {
            Log.w("Snowplow", "Event not sent: " + e);
        }
    }

    /** Who the events are about. */
    public static class Subject {
        private volatile String userId;

        public String getUserId() { return userId; }
        public void setUserId(String userId) { this.userId = userId; }
    }
}
