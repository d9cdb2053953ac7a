// Stand-in for the IntelliJ Platform's com.intellij.execution.ui.BeforeRunComponent: the "Before launch" row of a run
// configuration editor, one tag per before-run task of the configuration (a click removes the task).
package com.intellij.execution.ui;

import com.intellij.execution.BeforeRunTask;
import com.intellij.execution.BeforeRunTaskProvider;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.openapi.Disposable;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * reset copies a configuration's before-run tasks and shows a label and one tag per task; clicking
 * a tag drops its task and its tag, and apply writes the remaining tasks back.
 */
public class BeforeRunComponent extends JPanel {
  private final List<BeforeRunTask<?>> tasks = new ArrayList<>();

  public BeforeRunComponent(Disposable parent) {
    super(new FlowLayout(FlowLayout.LEFT, 4, 0));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  void reset(RunConfiguration configuration) {
    tasks.clear();
    tasks.addAll(configuration.getBeforeRunTasks());
    removeAll();
    add(new JLabel("Before launch:"));
    for (BeforeRunTask<?> task : new ArrayList<>(tasks)) {
      BeforeRunTaskProvider provider = task.getProviderId() == null ? null : BeforeRunTaskProvider.getProvider(task.getProviderId());
      String name = provider == null ? task.getClass().getSimpleName() : provider.getDescription(task);
      TagButton[] tag = new TagButton[1];
      tag[0] = new TagButton(name, e -> {
        tasks.remove(task);
        remove(tag[0]);
        revalidate();
        repaint();
      });
      tag[0].setToolTip(name);
      add(tag[0]);
    }
    revalidate();
    repaint();
  }

  void apply(RunConfiguration configuration) { configuration.setBeforeRunTasks(new ArrayList<>(tasks)); }
}
