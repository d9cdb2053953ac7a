// Stand-in for the Cloud Code API client's OnboardUserRequest model (the maker's client library is not fetched):
// onboard the user to a tier.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class OnboardUserRequest extends GenericJson {
  public String getTierId() { return field("tierId"); }
  public OnboardUserRequest setTierId(String value) { put("tierId", value); return this; }
  public String getCloudaicompanionProject() { return field("cloudaicompanionProject"); }
  public OnboardUserRequest setCloudaicompanionProject(String value) { put("cloudaicompanionProject", value); return this; }
  public ClientMetadata getMetadata() { return field("metadata"); }
  public OnboardUserRequest setMetadata(ClientMetadata value) { put("metadata", value); return this; }
}
