// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.intention.IntentionAction: a fix or action offered at
// the caret of an editor. In Java, as the platform's is, so Kotlin implementations read getText() as `text`.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

public interface IntentionAction {
  String getText();

  String getFamilyName();

  boolean isAvailable(Project project, Editor editor, PsiFile file);

  void invoke(Project project, Editor editor, PsiFile file);

  boolean startInWriteAction();
}
