// Stand-in for the Snowplow tracker library's HTTP method choice: GET sends query parameters, POST a JSON body.
package com.snowplowanalytics.snowplow.network;

public enum HttpMethod { GET, POST }
