// Stand-in for the Cloud Code API client's SetCodeAssistGlobalUserSettingRequest model (the maker's client library is
// not fetched): change the user's settings kept by the server.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class SetCodeAssistGlobalUserSettingRequest extends GenericJson {
  public String getCloudaicompanionProject() { return field("cloudaicompanionProject"); }
  public SetCodeAssistGlobalUserSettingRequest setCloudaicompanionProject(String value) { put("cloudaicompanionProject", value); return this; }
  public Boolean getFreeTierDataCollectionOptin() { return field("freeTierDataCollectionOptin"); }
  public SetCodeAssistGlobalUserSettingRequest setFreeTierDataCollectionOptin(Boolean value) { put("freeTierDataCollectionOptin", value); return this; }
}
