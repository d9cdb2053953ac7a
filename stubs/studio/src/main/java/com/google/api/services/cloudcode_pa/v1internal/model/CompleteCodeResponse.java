// Stand-in for the Cloud Code API client's CompleteCodeResponse model (the maker's client library is not fetched):
// the completions for a request.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class CompleteCodeResponse extends GenericJson {
  public List<Completion> getCompletions() { return field("completions"); }
  public CompleteCodeResponse setCompletions(List<Completion> value) { put("completions", value); return this; }
}
