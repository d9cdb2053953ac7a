// Stand-in for the Cloud Code API client's ProcessingDetails model (the maker's client library is not fetched): how
// the server processed a chat request (its retrieval status).
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ProcessingDetails extends GenericJson {
  public String getR() { return field("r"); }
  public ProcessingDetails setR(String value) { put("r", value); return this; }
}
