// Stand-in for the Cloud Code API client's InlineCompletionAccepted model (the maker's client library is not
// fetched): the metric of a completion accepted.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class InlineCompletionAccepted extends GenericJson {
  public String getCompletionMethod() { return field("completionMethod"); }
  public InlineCompletionAccepted setCompletionMethod(String value) { put("completionMethod", value); return this; }
  public String getLanguage() { return field("language"); }
  public InlineCompletionAccepted setLanguage(String value) { put("language", value); return this; }
  public Long getPartialAcceptedCharacters() { return field("partialAcceptedCharacters"); }
  public InlineCompletionAccepted setPartialAcceptedCharacters(Long value) { put("partialAcceptedCharacters", value); return this; }
  public Long getPartialAcceptedLines() { return field("partialAcceptedLines"); }
  public InlineCompletionAccepted setPartialAcceptedLines(Long value) { put("partialAcceptedLines", value); return this; }
  public Long getResponseLines() { return field("responseLines"); }
  public InlineCompletionAccepted setResponseLines(Long value) { put("responseLines", value); return this; }
  public Long getResponseSize() { return field("responseSize"); }
  public InlineCompletionAccepted setResponseSize(Long value) { put("responseSize", value); return this; }
  public Float getScore() { return field("score"); }
  public InlineCompletionAccepted setScore(Float value) { put("score", value); return this; }
  public Long getResponseAcceptedIndex() { return field("responseAcceptedIndex"); }
  public InlineCompletionAccepted setResponseAcceptedIndex(Long value) { put("responseAcceptedIndex", value); return this; }
  public String getStatus() { return field("status"); }
  public InlineCompletionAccepted setStatus(String value) { put("status", value); return this; }
  public String getTraceId() { return field("traceId"); }
  public InlineCompletionAccepted setTraceId(String value) { put("traceId", value); return this; }
  public Long getAcceptedCommentLines() { return field("acceptedCommentLines"); }
  public InlineCompletionAccepted setAcceptedCommentLines(Long value) { put("acceptedCommentLines", value); return this; }
}
