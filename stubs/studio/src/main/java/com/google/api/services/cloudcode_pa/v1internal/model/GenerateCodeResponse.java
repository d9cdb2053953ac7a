// Stand-in for the Cloud Code API client's GenerateCodeResponse model (the maker's client library is not fetched):
// generated code.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class GenerateCodeResponse extends GenericJson {
  public String getOutput() { return field("output"); }
  public GenerateCodeResponse setOutput(String value) { put("output", value); return this; }
}
