// Stand-in for the Cloud Code API client's UserTier model (the maker's client library is not fetched).
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class UserTier extends GenericJson {
  public String getId() { return field("id"); }
  public UserTier setId(String value) { put("id", value); return this; }
  public Boolean getUserDefinedCloudaicompanionProject() { return field("userDefinedCloudaicompanionProject"); }
  public UserTier setUserDefinedCloudaicompanionProject(Boolean value) {
    put("userDefinedCloudaicompanionProject", value);
    return this;
  }
}
