// Stand-in for the Snowplow tracker library's entry point: makes a tracker that sends to one endpoint.
package com.snowplowanalytics.snowplow;

import android.content.Context;

import com.snowplowanalytics.snowplow.controller.TrackerController;
import com.snowplowanalytics.snowplow.network.HttpMethod;

public class Snowplow {

    public static TrackerController createTracker(Context context, String namespace, String endpoint, HttpMethod method) {
        return new TrackerController(namespace, endpoint, method);
    }
}
