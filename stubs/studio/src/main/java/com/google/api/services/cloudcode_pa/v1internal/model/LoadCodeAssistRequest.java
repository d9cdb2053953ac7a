// Stand-in for the Cloud Code API client's LoadCodeAssistRequest model (the maker's client library is not fetched).
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class LoadCodeAssistRequest extends GenericJson {
  public ClientMetadata getMetadata() { return field("metadata"); }
  public LoadCodeAssistRequest setMetadata(ClientMetadata value) { put("metadata", value); return this; }
  public String getCloudaicompanionProject() { return field("cloudaicompanionProject"); }
  public LoadCodeAssistRequest setCloudaicompanionProject(String value) { put("cloudaicompanionProject", value); return this; }
  public String getMode() { return field("mode"); }
  public LoadCodeAssistRequest setMode(String value) { put("mode", value); return this; }
}
