// Stand-in for the Cloud Code API client's YieldInfo model (the maker's client library is not fetched): the server's
// agent handing a step back to the IDE: the function it asks the IDE to call, with arguments.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.Map;

public class YieldInfo extends GenericJson {
  public String getFunctionName() { return field("functionName"); }
  public YieldInfo setFunctionName(String value) { put("functionName", value); return this; }
  public Map<String, Object> getArgs() { return field("args"); }
  public YieldInfo setArgs(Map<String, Object> value) { put("args", value); return this; }
}
