// Stand-in for the Cloud Code API client's CodeAssistMetric model (the maker's client library is not fetched): one
// usage metric, of one of the kinds it holds.
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;

public class CodeAssistMetric extends GenericJson {
  public String getTimestamp() { return field("timestamp"); }
  public CodeAssistMetric setTimestamp(String value) { put("timestamp", value); return this; }
  public InlineCompletionOffered getInlineCompletionOffered() { return field("inlineCompletionOffered"); }
  public CodeAssistMetric setInlineCompletionOffered(InlineCompletionOffered value) { put("inlineCompletionOffered", value); return this; }
  public InlineCompletionAccepted getInlineCompletionAccepted() { return field("inlineCompletionAccepted"); }
  public CodeAssistMetric setInlineCompletionAccepted(InlineCompletionAccepted value) { put("inlineCompletionAccepted", value); return this; }
  public ConversationOffered getConversationOffered() { return field("conversationOffered"); }
  public CodeAssistMetric setConversationOffered(ConversationOffered value) { put("conversationOffered", value); return this; }
  public GenerateCodeUI getGenerateCodeUi() { return field("generateCodeUi"); }
  public CodeAssistMetric setGenerateCodeUi(GenerateCodeUI value) { put("generateCodeUi", value); return this; }
  public ConversationInteraction getConversationInteraction() { return field("conversationInteraction"); }
  public CodeAssistMetric setConversationInteraction(ConversationInteraction value) { put("conversationInteraction", value); return this; }
}
