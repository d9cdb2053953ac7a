// Stand-in for the Cloud Code API client's CodeAssistGlobalUserSettingResponse model (the maker's client library is
// not fetched): the user's settings kept by the server.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class CodeAssistGlobalUserSettingResponse extends GenericJson {
  public String getCloudaicompanionProject() { return field("cloudaicompanionProject"); }
  public CodeAssistGlobalUserSettingResponse setCloudaicompanionProject(String value) { put("cloudaicompanionProject", value); return this; }
  public Boolean getFreeTierDataCollectionOptin() { return field("freeTierDataCollectionOptin"); }
  public CodeAssistGlobalUserSettingResponse setFreeTierDataCollectionOptin(Boolean value) { put("freeTierDataCollectionOptin", value); return this; }
}
