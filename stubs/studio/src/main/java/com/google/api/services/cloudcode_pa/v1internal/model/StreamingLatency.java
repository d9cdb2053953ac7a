// Stand-in for the Cloud Code API client's StreamingLatency model (the maker's client library is not fetched): how
// long a streamed answer took.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class StreamingLatency extends GenericJson {
  public String getTotalLatency() { return field("totalLatency"); }
  public StreamingLatency setTotalLatency(String value) { put("totalLatency", value); return this; }
  public String getFirstMessageLatency() { return field("firstMessageLatency"); }
  public StreamingLatency setFirstMessageLatency(String value) { put("firstMessageLatency", value); return this; }
}
