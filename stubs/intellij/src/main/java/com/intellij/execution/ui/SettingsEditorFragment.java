// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.SettingsEditorFragment: one part of a fragmented run
// configuration editor, a component that resets from and applies to the settings and that the user shows or hides.
package com.intellij.execution.ui;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.SettingsEditor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.swing.JComponent;

public class SettingsEditorFragment<Settings, C extends JComponent> extends SettingsEditor<Settings> {
  private final String id;
  private final String name;
  private final String group;
  private final C component;
  private final BiConsumer<Settings, C> reset;
  private final BiConsumer<Settings, C> apply;
  private final Predicate<Settings> initialSelection;
  private boolean selected = true;
  private boolean removable = true;
  private String hint;
  private String actionHint;
  private Function<? super C, ? extends JComponent> editorGetter;
  Runnable onToggle;

  public SettingsEditorFragment(String id, String name, String group, C component,
                                BiConsumer<Settings, C> reset, BiConsumer<Settings, C> apply, Predicate<Settings> initialSelection) {
    this.id = id;
    this.name = name;
    this.group = group;
    this.component = component;
    this.reset = reset;
    this.apply = apply;
    this.initialSelection = initialSelection;
  }

  public String getId() { return id; }
  public String getName() { return name; }
  public String getGroup() { return group; }
  public C component() { return component; }

  public boolean isAvailable() { return true; }
  public boolean isSelected() { return selected; }
  public void setSelected(boolean selected) {
    this.selected = selected;
    component.setVisible(selected && isAvailable());
  }
  public boolean isInitiallyVisible(Settings s) { return !removable || initialSelection.test(s); }
  public boolean isRemovable() { return removable; }
  public void setRemovable(boolean removable) { this.removable = removable; }
  public String getHint() { return hint; }
  public void setHint(String hint) { this.hint = hint; component.setToolTipText(hint); }
  /** The hint shown under the fragment; this host shows hints as the component's tooltip. */
  public JComponent getHintComponent() { return null; }
  public String getActionHint() { return actionHint; }
  public void setActionHint(String hint) { this.actionHint = hint; }
  public void setEditorGetter(Function<? super C, ? extends JComponent> getter) { this.editorGetter = getter; }
  /** The component that takes the focus when the fragment is shown. */
  public JComponent getEditorComponent() { return editorGetter == null ? component : editorGetter.apply(component); }

  /** The user showed ([selected]) or hid the fragment. */
  public void toggle(boolean selected, AnActionEvent e) {
    setSelected(selected);
    if (onToggle != null) onToggle.run();
  }

  @Override protected void resetEditorFrom(Settings s) { reset.accept(s, component); }
  @Override protected void applyEditorTo(Settings s) { apply.accept(s, component); }
  @Override protected JComponent createEditor() { return component; }
}
