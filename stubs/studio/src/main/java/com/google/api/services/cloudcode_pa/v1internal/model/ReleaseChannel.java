// Stand-in for the Cloud Code API client's ReleaseChannel model (the maker's client library is not fetched): the
// release channel a user was onboarded to.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ReleaseChannel extends GenericJson {
  public String getName() { return field("name"); }
  public ReleaseChannel setName(String value) { put("name", value); return this; }
  public String getType() { return field("type"); }
  public ReleaseChannel setType(String value) { put("type", value); return this; }
}
