// Stand-in for the Cloud Code API client's ListModelConfigsResponse model (the maker's client library is not
// fetched): the chat models offered.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class ListModelConfigsResponse extends GenericJson {
  public List<ModelConfig> getModelConfigs() { return field("modelConfigs"); }
  public ListModelConfigsResponse setModelConfigs(List<ModelConfig> value) { put("modelConfigs", value); return this; }
}
