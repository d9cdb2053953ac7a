// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.RunConfigurationFragmentedEditor: a run configuration
// editor made of fragments, laid out one under another, with a "Modify options" menu that shows or hides the removable ones.
package com.intellij.execution.ui;

import com.intellij.openapi.options.SettingsEditor;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * createEditor fills the fragment list from createRunFragments, so it must run before reset or
 * apply, which otherwise loop over nothing; it stacks each component under a Modify options button
 * whose menu toggles the removable, available, named fragments. Reset sets each fragment's
 * visibility, and apply reaches only selected, available fragments.
 */
public abstract class RunConfigurationFragmentedEditor<Settings> extends SettingsEditor<Settings> {
  private final Settings settings;
  private final List<SettingsEditorFragment<Settings, ?>> fragments = new ArrayList<>();
  private final List<Runnable> stateListeners = new ArrayList<>();

  protected RunConfigurationFragmentedEditor(Settings settings) { this.settings = settings; }

  protected abstract List<SettingsEditorFragment<Settings, ?>> createRunFragments();

  /** The fragments, made with the form. */
  protected List<SettingsEditorFragment<Settings, ?>> getFragments() { return fragments; }

  public void addSettingsEditorListener(Runnable listener) { stateListeners.add(listener); }

  public void fireEditorStateChanged() { for (Runnable l : stateListeners) l.run(); }

  @Override protected JComponent createEditor() {
    fragments.addAll(createRunFragments());
    JPanel column = new JPanel();
    column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
    JButton modify = new JButton("Modify options");
    modify.addActionListener(e -> {
      JPopupMenu menu = new JPopupMenu();
      for (SettingsEditorFragment<Settings, ?> f : fragments) {
        if (!f.isRemovable() || !f.isAvailable() || f.getName() == null) continue;
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(f.getName(), f.isSelected());
        item.addActionListener(a -> f.toggle(item.isSelected(), null));
        menu.add(item);
      }
      menu.show(modify, 0, modify.getHeight());
    });
    JPanel top = new JPanel(new BorderLayout());
    top.add(modify, BorderLayout.EAST);
    column.add(top);
    for (SettingsEditorFragment<Settings, ?> f : fragments) {
      f.onToggle = () -> { column.revalidate(); column.repaint(); fireEditorStateChanged(); };
      JComponent c = f.getComponent();
      c.setAlignmentX(0f);
      column.add(c);
      column.add(Box.createVerticalStrut(4));
    }
    JPanel root = new JPanel(new BorderLayout());
    root.add(column, BorderLayout.NORTH);
    return root;
  }

  @Override protected void resetEditorFrom(Settings s) {
    for (SettingsEditorFragment<Settings, ?> f : fragments) {
      f.resetFrom(s);
      f.setSelected(f.isInitiallyVisible(s));
    }
  }

  @Override protected void applyEditorTo(Settings s) {
    for (SettingsEditorFragment<Settings, ?> f : fragments) {
      if (f.isSelected() && f.isAvailable()) f.applyTo(s);
    }
  }

  protected void disposeEditor() {}

  @Override public void dispose() {
    disposeEditor();
    for (SettingsEditorFragment<Settings, ?> f : fragments) f.dispose();
  }
}
