// Stand-in for the Cloud Code API client's ListModelConfigsRequest model (the maker's client library is not fetched):
// ask for the chat models offered.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ListModelConfigsRequest extends GenericJson {
  public ClientMetadata getMetadata() { return field("metadata"); }
  public ListModelConfigsRequest setMetadata(ClientMetadata value) { put("metadata", value); return this; }
}
