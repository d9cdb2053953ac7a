// Stand-in for the Cloud Code API client's OnboardUserResponse model (the maker's client library is not fetched): the
// project and release channel onboarding gave.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class OnboardUserResponse extends GenericJson {
  public Project getCloudaicompanionProject() { return field("cloudaicompanionProject"); }
  public OnboardUserResponse setCloudaicompanionProject(Project value) { put("cloudaicompanionProject", value); return this; }
  public ReleaseChannel getReleaseChannel() { return field("releaseChannel"); }
  public OnboardUserResponse setReleaseChannel(ReleaseChannel value) { put("releaseChannel", value); return this; }
}
