// Stand-in for the Cloud Code API client's ListRemoteRepositoriesResponse model (the maker's client library is not
// fetched): one page of the remote repositories of a project.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class ListRemoteRepositoriesResponse extends GenericJson {
  public List<RemoteRepository> getRepositories() { return field("repositories"); }
  public ListRemoteRepositoriesResponse setRepositories(List<RemoteRepository> value) { put("repositories", value); return this; }
  public List<String> getScmSystems() { return field("scmSystems"); }
  public ListRemoteRepositoriesResponse setScmSystems(List<String> value) { put("scmSystems", value); return this; }
  public String getNextPageToken() { return field("nextPageToken"); }
  public ListRemoteRepositoriesResponse setNextPageToken(String value) { put("nextPageToken", value); return this; }
}
