// Stand-in for the Cloud Code API client's Citation model (the maker's client library is not fetched): a source an
// answer quotes.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class Citation extends GenericJson {
  public String getUri() { return field("uri"); }
  public Citation setUri(String value) { put("uri", value); return this; }
  public String getLicense() { return field("license"); }
  public Citation setLicense(String value) { put("license", value); return this; }
  public Integer getStartIndex() { return field("startIndex"); }
  public Citation setStartIndex(Integer value) { put("startIndex", value); return this; }
  public Integer getEndIndex() { return field("endIndex"); }
  public Citation setEndIndex(Integer value) { put("endIndex", value); return this; }
}
