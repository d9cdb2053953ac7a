// Stand-in for the Cloud Code API client's ListExperimentsRequest model (the maker's client library is not fetched):
// ask for the experiments the user is in.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ListExperimentsRequest extends GenericJson {
  public ClientMetadata getMetadata() { return field("metadata"); }
  public ListExperimentsRequest setMetadata(ClientMetadata value) { put("metadata", value); return this; }
}
