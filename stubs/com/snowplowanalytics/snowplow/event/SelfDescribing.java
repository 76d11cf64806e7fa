// Stand-in for the Snowplow tracker library's self-describing event: wraps one SelfDescribingJson.
package com.snowplowanalytics.snowplow.event;

import com.snowplowanalytics.snowplow.payload.SelfDescribingJson;

public class SelfDescribing {
    private final SelfDescribingJson eventData;

    public SelfDescribing(SelfDescribingJson eventData) {
        this.eventData = eventData;
    }

    public SelfDescribingJson getEventData() { return eventData; }
}
