// Stand-in for the Cloud Code API client's ClientMetadata model (the maker's client library is not fetched): which IDE
// and plug-in send a request.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class ClientMetadata extends GenericJson {
  public String getIdeName() { return field("ideName"); }
  public ClientMetadata setIdeName(String value) { put("ideName", value); return this; }
  public String getIdeVersion() { return field("ideVersion"); }
  public ClientMetadata setIdeVersion(String value) { put("ideVersion", value); return this; }
}
