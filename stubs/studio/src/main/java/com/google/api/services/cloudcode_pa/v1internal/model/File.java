// Stand-in for the Cloud Code API client's File model (the maker's client library is not fetched): a file of the
// IDE's context, as segments of its text.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class File extends GenericJson {
  public String getFilePath() { return field("filePath"); }
  public File setFilePath(String value) { put("filePath", value); return this; }
  public String getCodeLanguage() { return field("codeLanguage"); }
  public File setCodeLanguage(String value) { put("codeLanguage", value); return this; }
  public List<FileSegment> getSegments() { return field("segments"); }
  public File setSegments(List<FileSegment> value) { put("segments", value); return this; }
}
