// Stand-in for the Cloud Code API client's GenerateChatResponse model (the maker's client library is not fetched): a
// chat answer (or, streamed, a piece of it).
package com.google.api.services.cloudcode_pa.v1internal.model;

import com.google.api.client.json.GenericJson;
import java.util.List;

public class GenerateChatResponse extends GenericJson {
  public String getMarkdown() { return field("markdown"); }
  public GenerateChatResponse setMarkdown(String value) { put("markdown", value); return this; }
  public List<Citation> getCitations() { return field("citations"); }
  public GenerateChatResponse setCitations(List<Citation> value) { put("citations", value); return this; }
  public List<Citation> getPromptCitations() { return field("promptCitations"); }
  public GenerateChatResponse setPromptCitations(List<Citation> value) { put("promptCitations", value); return this; }
  public ProcessingDetails getProcessingDetails() { return field("processingDetails"); }
  public GenerateChatResponse setProcessingDetails(ProcessingDetails value) { put("processingDetails", value); return this; }
  public DetectedIntent getDetectedIntent() { return field("detectedIntent"); }
  public GenerateChatResponse setDetectedIntent(DetectedIntent value) { put("detectedIntent", value); return this; }
  public AgentProcessingDetails getAgentProcessingDetails() { return field("agentProcessingDetails"); }
  public GenerateChatResponse setAgentProcessingDetails(AgentProcessingDetails value) { put("agentProcessingDetails", value); return this; }
  public YieldInfo getYieldInfo() { return field("yieldInfo"); }
  public GenerateChatResponse setYieldInfo(YieldInfo value) { put("yieldInfo", value); return this; }
}
