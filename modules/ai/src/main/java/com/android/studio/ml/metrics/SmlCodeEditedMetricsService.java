package com.android.studio.ml.metrics;

import com.intellij.openapi.application.ApplicationManager;

/**
 * Keeps what the document edits that follow come from (an accepted completion, a paste from the chat, the user's
 * paste) until another action is set. In Java, so that callers set it as a property or by its setter.
 */
public final class SmlCodeEditedMetricsService {
  private volatile CodeEditingAction codeEditingAction;

  public static SmlCodeEditedMetricsService getInstance() {
    return ApplicationManager.getApplication().getService(SmlCodeEditedMetricsService.class);
  }

  public CodeEditingAction getCodeEditingAction() {
    return codeEditingAction;
  }

  public void setCodeEditingAction(CodeEditingAction action) {
    codeEditingAction = action;
  }
}
