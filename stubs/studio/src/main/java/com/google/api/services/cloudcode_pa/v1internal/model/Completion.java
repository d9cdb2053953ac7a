// Stand-in for the Cloud Code API client's Completion model (the maker's client library is not fetched): one
// completion the server offers.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class Completion extends GenericJson {
  public String getText() { return field("text"); }
  public Completion setText(String value) { put("text", value); return this; }
}
