// Stand-in for the Cloud Code API client's ModelConfig model (the maker's client library is not fetched): a chat
// model the server offers.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ModelConfig extends GenericJson {
  public String getId() { return field("id"); }
  public ModelConfig setId(String value) { put("id", value); return this; }
  public String getDisplayName() { return field("displayName"); }
  public ModelConfig setDisplayName(String value) { put("displayName", value); return this; }
}
