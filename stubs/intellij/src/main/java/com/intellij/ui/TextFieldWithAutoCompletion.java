// Stand-in for the IntelliJ Platform's com.intellij.ui.TextFieldWithAutoCompletion: a one-line text field whose
// completion variants come from a provider.
package com.intellij.ui;

import com.intellij.openapi.project.Project;
import java.util.Collection;
import javax.swing.Icon;

public class TextFieldWithAutoCompletion<T> extends EditorTextField {
  private final TextFieldWithAutoCompletionListProvider<T> provider;

  public TextFieldWithAutoCompletion(Project project, TextFieldWithAutoCompletionListProvider<T> provider, boolean showCompletionHint, String text) {
    super(text == null ? "" : text, project, null);
    this.provider = provider;
  }

  public TextFieldWithAutoCompletionListProvider<T> getProvider() { return provider; }

  /** Variants given as strings. */
  public static class StringsCompletionProvider extends TextFieldWithAutoCompletionListProvider<String> {
    public StringsCompletionProvider(Collection<String> variants, Icon icon) { super(variants); }
  }
}
