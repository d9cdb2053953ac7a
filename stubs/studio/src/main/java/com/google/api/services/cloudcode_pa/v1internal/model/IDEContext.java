// Stand-in for the Cloud Code API client's IDEContext model (the maker's client library is not fetched): what the IDE
// tells the server along with a request.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class IDEContext extends GenericJson {
  public File getCurrentFile() { return field("currentFile"); }
  public IDEContext setCurrentFile(File value) { put("currentFile", value); return this; }
  public List<RemoteRepository> getRemoteRepositories() { return field("remoteRepositories"); }
  public IDEContext setRemoteRepositories(List<RemoteRepository> value) { put("remoteRepositories", value); return this; }
}
