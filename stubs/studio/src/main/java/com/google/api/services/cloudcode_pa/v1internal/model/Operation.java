// Stand-in for the Cloud Code API client's Operation model (the maker's client library is not fetched): a
// long-running server operation and, once done, its response.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.Map;

public class Operation extends GenericJson {
  public String getName() { return field("name"); }
  public Operation setName(String value) { put("name", value); return this; }
  public Boolean getDone() { return field("done"); }
  public Operation setDone(Boolean value) { put("done", value); return this; }
  public Map<String, Object> getResponse() { return field("response"); }
  public Operation setResponse(Map<String, Object> value) { put("response", value); return this; }
}
