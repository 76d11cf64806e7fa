// Stand-in for the Snowplow tracker library's self-describing JSON: a schema name and the data under it.
package com.snowplowanalytics.snowplow.payload;

import java.util.Map;

public class SelfDescribingJson {
    private final String schema;
    private final Map<String, Object> data;

    public SelfDescribingJson(String schema, Map<String, Object> data) {
        this.schema = schema;
        this.data = data;
    }

    public String getSchema() { return schema; }
    public Map<String, Object> getData() { return data; }
}
