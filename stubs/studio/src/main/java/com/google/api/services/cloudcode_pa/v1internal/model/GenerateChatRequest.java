// Stand-in for the Cloud Code API client's GenerateChatRequest model (the maker's client library is not fetched): a
// chat question with the IDE's context.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class GenerateChatRequest extends GenericJson {
  public String getProject() { return field("project"); }
  public GenerateChatRequest setProject(String value) { put("project", value); return this; }
  public String getRequestId() { return field("requestId"); }
  public GenerateChatRequest setRequestId(String value) { put("requestId", value); return this; }
  public String getTierId() { return field("tierId"); }
  public GenerateChatRequest setTierId(String value) { put("tierId", value); return this; }
  public String getInput() { return field("input"); }
  public GenerateChatRequest setInput(String value) { put("input", value); return this; }
  public IDEContext getIdeContext() { return field("ideContext"); }
  public GenerateChatRequest setIdeContext(IDEContext value) { put("ideContext", value); return this; }
  public ClientMetadata getMetadata() { return field("metadata"); }
  public GenerateChatRequest setMetadata(ClientMetadata value) { put("metadata", value); return this; }
}
