// Stand-in for the Cloud Code API client's RemoteRepository model (the maker's client library is not fetched): a
// remote code repository the chat may draw on.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class RemoteRepository extends GenericJson {
  public String getName() { return field("name"); }
  public RemoteRepository setName(String value) { put("name", value); return this; }
}
