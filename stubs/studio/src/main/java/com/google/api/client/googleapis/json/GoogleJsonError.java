// Stand-in for the API client library's GoogleJsonError (the maker's client library is not fetched): the "error"
// object of a Google API's error response: HTTP code, message, status name (e.g. FAILED_PRECONDITION) and details.
package com.google.api.client.googleapis.json;

import com.google.api.client.json.GenericJson;
import java.util.List;
import java.util.Map;

public class GoogleJsonError extends GenericJson {
  public Integer getCode() { return field("code"); }
  public GoogleJsonError setCode(Integer value) { put("code", value); return this; }
  public String getMessage() { return field("message"); }
  public GoogleJsonError setMessage(String value) { put("message", value); return this; }
  public String getStatus() { return field("status"); }
  public GoogleJsonError setStatus(String value) { put("status", value); return this; }
  public List<Map<String, Object>> getDetails() { return field("details"); }
  public GoogleJsonError setDetails(List<Map<String, Object>> value) { put("details", value); return this; }
}
