// Stand-in for the IntelliJ Platform's com.intellij.notification.Notifications: shows notifications in a small window.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

interface Notifications {
  object Bus {
    /**
     * Shows [notification] in a window at the screen's lower right, with a button for each of its actions
     * (performed with the project and the notification as data); headless, prints it to standard error.
     */
    @JvmStatic
    fun notify(notification: Notification, project: Project? = null) {
      NotificationsManager.getNotificationsManager().showNotification(notification, project)
      if (GraphicsEnvironment.isHeadless()) {
        System.err.println("${notification.type} notification: ${notification.title}: ${notification.content}")
        return
      }
      SwingUtilities.invokeLater { show(notification, project) }
    }

    private fun show(notification: Notification, project: Project?) {
      val window = JDialog()
      window.title = notification.type.name.lowercase().replaceFirstChar { it.uppercase() }
      val dataContext = DataContext { id ->
        when (id) {
          CommonDataKeys.PROJECT.name -> project
          Notification.KEY.name -> notification
          else -> null
        }
      }
      val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
      for (action in notification.actions) {
        buttons.add(JButton(action.templateText).apply {
          addActionListener {
            val e = AnActionEvent.createFromDataContext("Notification", null, dataContext)
            action.update(e)
            if (e.presentation.isEnabledAndVisible) action.actionPerformed(e)
            // An action that expires its notification closes it.
            if (notification.isExpired) window.dispose()
          }
        })
      }
      buttons.add(JButton("Close").apply { addActionListener { window.dispose() } })
      window.contentPane.add(JPanel(BorderLayout(0, 6)).apply {
        border = BorderFactory.createEmptyBorder(10, 12, 8, 12)
        add(JLabel("<html><b>${notification.title}</b><br>${notification.content}</html>"), BorderLayout.CENTER)
        add(buttons, BorderLayout.SOUTH)
      })
      window.pack()
      val screen = Toolkit.getDefaultToolkit().screenSize
      window.setLocation(screen.width - window.width - 24, screen.height - window.height - 64)
      window.isVisible = true
    }
  }
}
