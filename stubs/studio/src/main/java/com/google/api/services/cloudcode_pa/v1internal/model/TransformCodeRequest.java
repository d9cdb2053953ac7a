// Stand-in for the Cloud Code API client's TransformCodeRequest model (the maker's client library is not fetched): a
// request to transform the current file's selected text by an instruction.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class TransformCodeRequest extends GenericJson {
  public String getProject() { return field("project"); }
  public TransformCodeRequest setProject(String value) { put("project", value); return this; }
  public String getRequestId() { return field("requestId"); }
  public TransformCodeRequest setRequestId(String value) { put("requestId", value); return this; }
  public String getTierId() { return field("tierId"); }
  public TransformCodeRequest setTierId(String value) { put("tierId", value); return this; }
  public String getInput() { return field("input"); }
  public TransformCodeRequest setInput(String value) { put("input", value); return this; }
  public IDEContext getIdeContext() { return field("ideContext"); }
  public TransformCodeRequest setIdeContext(IDEContext value) { put("ideContext", value); return this; }
}
