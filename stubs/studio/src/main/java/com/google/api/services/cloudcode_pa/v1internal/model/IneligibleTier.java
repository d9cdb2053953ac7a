// Stand-in for the Cloud Code API client's IneligibleTier model (the maker's client library is not fetched): a tier
// the account may not use, with the reason the server gives.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class IneligibleTier extends GenericJson {
  public String getTierId() { return field("tierId"); }
  public IneligibleTier setTierId(String value) { put("tierId", value); return this; }
  public String getTierName() { return field("tierName"); }
  public IneligibleTier setTierName(String value) { put("tierName", value); return this; }
  public String getReasonCode() { return field("reasonCode"); }
  public IneligibleTier setReasonCode(String value) { put("reasonCode", value); return this; }
  public String getReasonMessage() { return field("reasonMessage"); }
  public IneligibleTier setReasonMessage(String value) { put("reasonMessage", value); return this; }
}
