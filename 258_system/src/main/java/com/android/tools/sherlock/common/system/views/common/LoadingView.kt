package com.android.tools.sherlock.common.system.views.common

import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBPanel
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JProgressBar

/** [JPanel] to show when loading data. */
class LoadingView(loadingMessage: String) : JBPanel<LoadingView>(GridBagLayout()) {
    private val loadingLabel =
        JBLabel(loadingMessage).apply { font = JBFont.h2() }

    private val progressBar =
        JProgressBar(0, 100).apply {
            // Stays indeterminate until the first progress value arrives.
            isIndeterminate = true
            preferredSize = JBUI.size(300, 12) // Width 300, Height 12
        }

  init {
    // Configure layout.
    border = JBUI.Borders.empty(40) // 40px padding on all sides using JBUI

    val gbc =
        GridBagConstraints().apply {
          gridx = 0
          gridy = 0
          weightx = 1.0
          // NONE keeps preferred sizes, so the bar stays 300 wide instead of stretching.
          fill = GridBagConstraints.NONE
          anchor = GridBagConstraints.CENTER
          insets = JBUI.insetsBottom(15) // 15px gap between text and bar
        }

    add(loadingLabel, gbc)

    // The bar goes on the second row with no gap below it.
    gbc.gridy = 1
    gbc.insets = JBUI.emptyInsets()
    add(progressBar, gbc)
  }

  /** Sets the [loadingLabel] text to [message]. */
  fun setLoadingText(message: String) {
    loadingLabel.text = message
  }

  /** Sets the value of the progress bar to [value], and switches it to determinate mode. */
  fun setProgressBarValue(value: Int) {
    // A later setIndeterminate(true) can switch it back.
    if (progressBar.isIndeterminate) progressBar.isIndeterminate = false
    progressBar.value = value
  }

  fun setIndeterminate(indeterminate: Boolean) {
    progressBar.isIndeterminate = indeterminate
  }
}
