// Stand-in for the Cloud Code API client's GenerateCodeRequest model (the maker's client library is not fetched): a
// code generation request.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class GenerateCodeRequest extends GenericJson {
  public String getProject() { return field("project"); }
  public GenerateCodeRequest setProject(String value) { put("project", value); return this; }
  public String getRequestId() { return field("requestId"); }
  public GenerateCodeRequest setRequestId(String value) { put("requestId", value); return this; }
  public String getTierId() { return field("tierId"); }
  public GenerateCodeRequest setTierId(String value) { put("tierId", value); return this; }
  public String getInput() { return field("input"); }
  public GenerateCodeRequest setInput(String value) { put("input", value); return this; }
  public IDEContext getIdeContext() { return field("ideContext"); }
  public GenerateCodeRequest setIdeContext(IDEContext value) { put("ideContext", value); return this; }
}
