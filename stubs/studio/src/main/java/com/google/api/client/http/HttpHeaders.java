// Stand-in for the API client library's HttpHeaders (the maker's client library is not fetched): a request's or
// response's headers by lower-case name, each a value or a list of values.
package com.google.api.client.http;

import com.google.api.client.json.GenericJson;
import java.util.List;
import java.util.Locale;

public class HttpHeaders extends GenericJson {
  public HttpHeaders set(String name, Object value) {
    put(name.toLowerCase(Locale.ROOT), value);
    return this;
  }

  public HttpHeaders setAuthorization(String value) {
    return set("authorization", value);
  }

  /** The header's (first) value, or null. */
  public String getFirstHeaderStringValue(String name) {
    Object value = get(name.toLowerCase(Locale.ROOT));
    if (value instanceof List) value = ((List<?>) value).isEmpty() ? null : ((List<?>) value).get(0);
    return value == null ? null : value.toString();
  }
}
