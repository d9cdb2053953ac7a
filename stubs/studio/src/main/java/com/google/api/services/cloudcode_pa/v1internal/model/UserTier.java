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
  public String getName() { return field("name"); }
  public UserTier setName(String value) { put("name", value); return this; }
  public String getDescription() { return field("description"); }
  public UserTier setDescription(String value) { put("description", value); return this; }
  public Boolean getIsDefault() { return field("isDefault"); }
  public UserTier setIsDefault(Boolean value) { put("isDefault", value); return this; }
  public PrivacyNotice getPrivacyNotice() { return field("privacyNotice"); }
  public UserTier setPrivacyNotice(PrivacyNotice value) { put("privacyNotice", value); return this; }
}
