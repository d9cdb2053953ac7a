// Stand-in for the Cloud Code API client's RecordCodeAssistMetricsRequest model (the maker's client library is not
// fetched): usage metrics sent for a project.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class RecordCodeAssistMetricsRequest extends GenericJson {
  public String getProject() { return field("project"); }
  public RecordCodeAssistMetricsRequest setProject(String value) { put("project", value); return this; }
  public ClientMetadata getMetadata() { return field("metadata"); }
  public RecordCodeAssistMetricsRequest setMetadata(ClientMetadata value) { put("metadata", value); return this; }
  public List<CodeAssistMetric> getMetrics() { return field("metrics"); }
  public RecordCodeAssistMetricsRequest setMetrics(List<CodeAssistMetric> value) { put("metrics", value); return this; }
}
