package com.android.studio.ml.bot.agents;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * The agent's settings that the user changes in the query box's options popup (application service): whether the
 * agent's file edits are applied without asking. Read as a flow, both as {@code isAutoApproveEnabled()} and as the
 * property {@code isAutoApproveEnabled}.
 */
public class AgentSettingsService {
  private final MutableStateFlow<Boolean> autoApprove = StateFlowKt.MutableStateFlow(false);

  public StateFlow<Boolean> isAutoApproveEnabled() {
    return autoApprove;
  }

  public void setAutoApproveEnabled(boolean enabled) {
    autoApprove.setValue(enabled);
  }
}
