package com.android.tools.asfp.run.configs

import com.intellij.execution.ui.TagButton

import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent

/**
 * Updates the deploy tooltip of every [TagButton] added to the watched container.
 */
internal class TagButtonContainerAdapter(private val editor: SoongTestRunConfigurationEditor) : ContainerAdapter() {
  /**
   * Non-TagButton children are ignored; buttons added before this adapter was attached never pass
   * through here.
   */
  override fun componentAdded(e: ContainerEvent) {
    (e.child as? TagButton)?.let(editor::updateDeployTooltip)
  }
}
