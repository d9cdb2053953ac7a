// Stand-in for the Cloud Code API client's PrivacyNotice model (the maker's client library is not fetched): the
// privacy notice a tier asks the IDE to show (adult or minor).
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class PrivacyNotice extends GenericJson {
  public Boolean getShowNotice() { return field("showNotice"); }
  public PrivacyNotice setShowNotice(Boolean value) { put("showNotice", value); return this; }
  public Boolean getMinorNotice() { return field("minorNotice"); }
  public PrivacyNotice setMinorNotice(Boolean value) { put("minorNotice", value); return this; }
}
