// Stand-in for the Cloud Code API client's ConversationOffered model (the maker's client library is not fetched): the
// metric of a chat answer shown.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ConversationOffered extends GenericJson {
  public StreamingLatency getStreamingLatency() { return field("streamingLatency"); }
  public ConversationOffered setStreamingLatency(StreamingLatency value) { put("streamingLatency", value); return this; }
  public Long getCitationCount() { return field("citationCount"); }
  public ConversationOffered setCitationCount(Long value) { put("citationCount", value); return this; }
  public Boolean getIncludedCode() { return field("includedCode"); }
  public ConversationOffered setIncludedCode(Boolean value) { put("includedCode", value); return this; }
  public String getStatus() { return field("status"); }
  public ConversationOffered setStatus(String value) { put("status", value); return this; }
  public String getTraceId() { return field("traceId"); }
  public ConversationOffered setTraceId(String value) { put("traceId", value); return this; }
}
