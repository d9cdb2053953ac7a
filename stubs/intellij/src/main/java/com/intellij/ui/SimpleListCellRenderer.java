// Stand-in for the IntelliJ Platform's com.intellij.ui.SimpleListCellRenderer: a label that customize() fills for each
// list item.
package com.intellij.ui;

import java.awt.Component;
import java.util.function.Function;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class SimpleListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
  public abstract void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    setText(null);
    setToolTipText(null);
    setOpaque(true);
    setBackground(selected ? list.getSelectionBackground() : list.getBackground());
    setForeground(selected ? list.getSelectionForeground() : list.getForeground());
    customize(list, value, index, selected, hasFocus);
    return this;
  }

  /** A renderer showing [getter]'s text for each item, and [nullValue] for none. */
  public static <T> SimpleListCellRenderer<T> create(String nullValue, Function<? super T, String> getter) {
    return new SimpleListCellRenderer<T>() {
      @Override
      public void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        setText(value == null ? nullValue : getter.apply(value));
      }
    };
  }
}
