package com.android.tools.game

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.WindowConstants

/** A stand-alone frame that shows one tool's [content], as its tool window would in the IDE. */
class FakeToolWindow(val project: Project, title: String, icon: Icon?, content: JComponent) : JFrame(title) {
  init {
    defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
    if (icon != null) {
      iconImage = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB).also {
        val g = it.createGraphics()
        icon.paintIcon(null, g, 0, 0)
        g.dispose()
      }
    }
    contentPane.add(content, BorderLayout.CENTER)
    setSize(800, 600)
    isVisible = true
  }
}

/** The window of a tool whose panel belongs to the IDE host: a frame naming the tool and the SDK. */
internal fun createPlainToolWindow(windowId: String, project: Project, title: String, text: String): CommonWindowWrapper {
  var wrapper: CommonWindowWrapper? = null
  com.intellij.openapi.application.ApplicationManager.getApplication().invokeAndWait {
    val panel = JPanel(BorderLayout()).apply { add(JLabel(text), BorderLayout.NORTH) }
    wrapper = CommonWindowWrapper(windowId, FakeToolWindow(project, title, null, panel))
  }
  return wrapper!!
}
