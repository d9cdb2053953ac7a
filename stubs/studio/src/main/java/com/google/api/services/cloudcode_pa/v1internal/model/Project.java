// Stand-in for the Cloud Code API client's Project model (the maker's client library is not fetched): a Cloud AI
// Companion project.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class Project extends GenericJson {
  public String getId() { return field("id"); }
  public Project setId(String value) { put("id", value); return this; }
  public String getName() { return field("name"); }
  public Project setName(String value) { put("name", value); return this; }
}
