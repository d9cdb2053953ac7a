// Stand-in for the Cloud Code API client's ConversationInteraction model (the maker's client library is not fetched):
// the metric of a rating of a chat answer.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ConversationInteraction extends GenericJson {
  public String getInteraction() { return field("interaction"); }
  public ConversationInteraction setInteraction(String value) { put("interaction", value); return this; }
  public String getStatus() { return field("status"); }
  public ConversationInteraction setStatus(String value) { put("status", value); return this; }
  public String getTraceId() { return field("traceId"); }
  public ConversationInteraction setTraceId(String value) { put("traceId", value); return this; }
}
