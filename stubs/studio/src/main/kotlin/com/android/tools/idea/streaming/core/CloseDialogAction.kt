// Stand-in for the IDE's com.android.tools.idea.streaming.core.CloseDialogAction: the "Close" button of a dialog
// showing [panel]; it closes the window holding the panel.
package com.android.tools.idea.streaming.core

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.SwingUtilities

class CloseDialogAction(private val panel: JComponent) : AbstractAction("Close") {
  override fun actionPerformed(e: ActionEvent) {
    SwingUtilities.getWindowAncestor(panel)?.dispose()
  }
}
