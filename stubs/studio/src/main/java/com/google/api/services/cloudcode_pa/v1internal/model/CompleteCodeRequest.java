// Stand-in for the Cloud Code API client's CompleteCodeRequest model (the maker's client library is not fetched): a
// code completion request for the current file at its cursor.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class CompleteCodeRequest extends GenericJson {
  public String getProject() { return field("project"); }
  public CompleteCodeRequest setProject(String value) { put("project", value); return this; }
  public String getRequestId() { return field("requestId"); }
  public CompleteCodeRequest setRequestId(String value) { put("requestId", value); return this; }
  public String getTierId() { return field("tierId"); }
  public CompleteCodeRequest setTierId(String value) { put("tierId", value); return this; }
  public IDEContext getIdeContext() { return field("ideContext"); }
  public CompleteCodeRequest setIdeContext(IDEContext value) { put("ideContext", value); return this; }
  public ClientMetadata getMetadata() { return field("metadata"); }
  public CompleteCodeRequest setMetadata(ClientMetadata value) { put("metadata", value); return this; }
}
