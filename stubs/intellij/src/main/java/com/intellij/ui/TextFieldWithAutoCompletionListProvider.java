// Stand-in for the IntelliJ Platform's com.intellij.ui.TextFieldWithAutoCompletionListProvider: the variants a
// TextFieldWithAutoCompletion offers.
package com.intellij.ui;

import com.intellij.codeInsight.completion.CompletionParameters;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TextFieldWithAutoCompletionListProvider<T> {
  protected final List<T> items = new ArrayList<>();

  protected TextFieldWithAutoCompletionListProvider(Collection<T> variants) {
    if (variants != null) items.addAll(variants);
  }

  public void setItems(Collection<T> variants) {
    items.clear();
    if (variants != null) items.addAll(variants);
  }

  /** The variants for [prefix]: the provider's own items. */
  public Collection<T> getItems(String prefix, boolean cached, CompletionParameters parameters) {
    return new ArrayList<>(items);
  }
}
