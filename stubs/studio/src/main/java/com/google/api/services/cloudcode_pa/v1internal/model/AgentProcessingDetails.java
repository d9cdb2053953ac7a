// Stand-in for the Cloud Code API client's AgentProcessingDetails model (the maker's client library is not fetched):
// the agent the server ran for a chat request.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class AgentProcessingDetails extends GenericJson {
  public String getAgentId() { return field("agentId"); }
  public AgentProcessingDetails setAgentId(String value) { put("agentId", value); return this; }
}
