/*
 * Asks for a point's name and description while showing its fixed coordinates. The text fields
 * belong to the outer object, so pointName and description stay readable after the wrapper from
 * createWrapper has closed.
 */
package com.android.tools.idea.streaming.emulator.dialogs

import com.android.tools.idea.streaming.StreamingBundle.message
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBTextField
import java.awt.Component
import java.awt.GridLayout
import java.util.Locale
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Asks for the name and description of a saved point at the given coordinates. */
internal class EditPointDialog(
  private val title: String,
  initialName: String,
  private val latitude: Double,
  private val longitude: Double,
  private val elevation: Double,
  initialDescription: String,
) {
  private val nameField = JBTextField(initialName).apply { name = "pointNameField" }
  private val descriptionField = JBTextField(initialDescription).apply { name = "pointDescriptionField" }

  val pointName: String
    get() = nameField.text

  val description: String
    get() = descriptionField.text

  /** The modal dialog; [parent] is the component it was asked from. */
  fun createWrapper(project: Project?, parent: Component): DialogWrapper =
    object : DialogWrapper(project) {
      init {
        // The title is set before init(), which builds the dialog window.
        title = this@EditPointDialog.title
        init()
      }

      override fun createCenterPanel(): JComponent = JPanel(GridLayout(0, 2, 8, 4)).apply {
        add(JLabel(message("location.dialog.column.name")))
        add(nameField)
        add(JLabel(message("location.dialog.column.description")))
        add(descriptionField)
        add(JLabel(message("location.dialog.column.coordinates")))
        // Locale.ROOT keeps a dot as the decimal mark; 37.42199, -122.084, 5 shows as "37.4220,
        // -122.0840, 5.0 m".
        add(JLabel(String.format(Locale.ROOT, "%.4f, %.4f, %.1f m", latitude, longitude, elevation)))
      }

      // A non-null result shows the error at nameField and stops OK from closing; a name of only
      // spaces counts as blank.
      override fun doValidate() =
        if (nameField.text.isBlank()) com.intellij.openapi.ui.ValidationInfo(message("location.dialog.error.name"), nameField) else null
    }
}
