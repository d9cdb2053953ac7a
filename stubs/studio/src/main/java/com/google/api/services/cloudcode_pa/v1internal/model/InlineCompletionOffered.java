// Stand-in for the Cloud Code API client's InlineCompletionOffered model (the maker's client library is not fetched):
// the metric of a completion shown.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class InlineCompletionOffered extends GenericJson {
  public String getCompletionMethod() { return field("completionMethod"); }
  public InlineCompletionOffered setCompletionMethod(String value) { put("completionMethod", value); return this; }
  public String getCompletionMode() { return field("completionMode"); }
  public InlineCompletionOffered setCompletionMode(String value) { put("completionMode", value); return this; }
  public String getDisplayLength() { return field("displayLength"); }
  public InlineCompletionOffered setDisplayLength(String value) { put("displayLength", value); return this; }
  public String getLanguage() { return field("language"); }
  public InlineCompletionOffered setLanguage(String value) { put("language", value); return this; }
  public Long getResultCount() { return field("resultCount"); }
  public InlineCompletionOffered setResultCount(Long value) { put("resultCount", value); return this; }
  public Long getResponseReceivedIndex() { return field("responseReceivedIndex"); }
  public InlineCompletionOffered setResponseReceivedIndex(Long value) { put("responseReceivedIndex", value); return this; }
  public String getResponseLatency() { return field("responseLatency"); }
  public InlineCompletionOffered setResponseLatency(String value) { put("responseLatency", value); return this; }
  public String getStatus() { return field("status"); }
  public InlineCompletionOffered setStatus(String value) { put("status", value); return this; }
  public String getTraceId() { return field("traceId"); }
  public InlineCompletionOffered setTraceId(String value) { put("traceId", value); return this; }
}
