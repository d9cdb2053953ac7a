// Stand-in for the IntelliJ Platform's com.intellij.codeInsight.editorActions.CopyPastePostProcessor: a
// `com.intellij.copyPastePostProcessor` extension; a copy from an editor collects its data into the clipboard's
// transferable, a paste into an editor extracts it and processes the pasted range (this host's editors run them through
// EditorCopyPasteHandler). In Java, as the platform's is, so Kotlin implementations take its lists as Java's.
package com.intellij.codeInsight.editorActions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiFile;
import java.awt.datatransfer.Transferable;
import java.util.List;

public abstract class CopyPastePostProcessor<T extends TextBlockTransferableData> {
  public static final ExtensionPointName<CopyPastePostProcessor<? extends TextBlockTransferableData>> EP_NAME =
    ExtensionPointName.create("com.intellij.copyPastePostProcessor");

  public abstract List<T> collectTransferableData(PsiFile file, Editor editor, int[] startOffsets, int[] endOffsets);

  public abstract List<T> extractTransferableData(Transferable content);

  public boolean requiresAllDocumentsToBeCommitted(Editor editor, Project project) {
    return true;
  }

  public void processTransferableData(Project project, Editor editor, RangeMarker bounds, int caretOffset,
                                      Ref<? super Boolean> indented, List<? extends T> values) {
  }
}
