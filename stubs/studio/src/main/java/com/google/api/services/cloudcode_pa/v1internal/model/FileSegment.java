// Stand-in for the Cloud Code API client's FileSegment model (the maker's client library is not fetched): a piece of
// a file's text; the selected one marks the cursor.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class FileSegment extends GenericJson {
  public String getContent() { return field("content"); }
  public FileSegment setContent(String value) { put("content", value); return this; }
  public Boolean getIsSelected() { return field("isSelected"); }
  public FileSegment setIsSelected(Boolean value) { put("isSelected", value); return this; }
}
