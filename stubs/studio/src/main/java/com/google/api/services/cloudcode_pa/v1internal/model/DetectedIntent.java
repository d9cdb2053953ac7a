// Stand-in for the Cloud Code API client's DetectedIntent model (the maker's client library is not fetched): the
// intent the server read in a chat request.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class DetectedIntent extends GenericJson {
  public String getLabel() { return field("label"); }
  public DetectedIntent setLabel(String value) { put("label", value); return this; }
}
