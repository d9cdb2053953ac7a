// Stand-in for the Cloud Code API client's LoadCodeAssistResponse model (the maker's client library is not fetched):
// the user's current, paid and allowed tiers.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class LoadCodeAssistResponse extends GenericJson {
  public UserTier getCurrentTier() { return field("currentTier"); }
  public LoadCodeAssistResponse setCurrentTier(UserTier value) { put("currentTier", value); return this; }
  public UserTier getPaidTier() { return field("paidTier"); }
  public LoadCodeAssistResponse setPaidTier(UserTier value) { put("paidTier", value); return this; }
  public List<UserTier> getAllowedTiers() { return field("allowedTiers"); }
  public LoadCodeAssistResponse setAllowedTiers(List<UserTier> value) { put("allowedTiers", value); return this; }
  public List<IneligibleTier> getIneligibleTiers() { return field("ineligibleTiers"); }
  public LoadCodeAssistResponse setIneligibleTiers(List<IneligibleTier> value) { put("ineligibleTiers", value); return this; }
  public String getCloudaicompanionProject() { return field("cloudaicompanionProject"); }
  public LoadCodeAssistResponse setCloudaicompanionProject(String value) { put("cloudaicompanionProject", value); return this; }
  public String getManageSubscriptionUri() { return field("manageSubscriptionUri"); }
  public LoadCodeAssistResponse setManageSubscriptionUri(String value) { put("manageSubscriptionUri", value); return this; }
}
