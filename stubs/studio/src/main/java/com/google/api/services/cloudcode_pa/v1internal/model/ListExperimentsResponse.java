// Stand-in for the Cloud Code API client's ListExperimentsResponse model (the maker's client library is not fetched):
// the user's experiments and the flag values they set.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;
import java.util.Map;

public class ListExperimentsResponse extends GenericJson {
  public List<Long> getExperimentIds() { return field("experimentIds"); }
  public ListExperimentsResponse setExperimentIds(List<Long> value) { put("experimentIds", value); return this; }
  public Map<String, Object> getFlags() { return field("flags"); }
  public ListExperimentsResponse setFlags(Map<String, Object> value) { put("flags", value); return this; }
}
