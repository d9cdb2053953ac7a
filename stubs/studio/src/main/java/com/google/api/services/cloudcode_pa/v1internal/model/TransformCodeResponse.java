// Stand-in for the Cloud Code API client's TransformCodeResponse model (the maker's client library is not fetched):
// the transformed text.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class TransformCodeResponse extends GenericJson {
  public String getOutput() { return field("output"); }
  public TransformCodeResponse setOutput(String value) { put("output", value); return this; }
}
