/*
 * Builds an IntelliJ dialog whose whole body, including the OK and Cancel buttons, is drawn with
 * Compose inside one center panel instead of the platform's button bar. Subclasses supply
 * Content() and may supply Footer(); createCenterPanel places Content in a weighted area above a
 * row holding Footer and the buttons. An OK-enabled StateFlow, read through
 * isOkButtonEnabledState(), gates both the OK button and the Enter key. Escape cancels through a
 * Compose key handler and a Swing keyboard action.
 */
package com.android.tools.sherlock.common.system.common.composables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.SystemInfo
import java.awt.Dimension
import javax.swing.JComponent
import javax.swing.KeyStroke
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * Use this when creating dialogs that use JewelComponent.
 *
 * @param [okButtonText] text for the OK button in the footer, if null OK button is hidden.
 * @param [closeActionLabel] text for the Cancel button in the footer, if null Cancel button is hidden.
 * @param [useScrollableContainer] when true, the dialog's content block is displayed inside a scroll container.
 * @param [initialSize] Sets the preferred size of the dialog's panel.
 */
@Suppress("LeakingThis")
abstract class ComposeDialog(
  val project: Project,
  title: String,
  private val okButtonText: String? = "OK",
  private val closeActionLabel: String? = "Cancel",
  private val useScrollableContainer: Boolean = true,
  private val initialSize: Dimension
) : DialogWrapper(project) {
    /**
     * Same as the primary constructor, with the content always placed in the scroll container.
     */
    constructor(project: Project, title: String, okButtonText: String?, cancelButtonName: String?, windowDimension: Dimension) :
      this(project, title, okButtonText, cancelButtonName, true, windowDimension)

    /**
     * super.init() makes DialogWrapper build its panels, so createCenterPanel runs here, before
     * the properties declared below this block are initialized.
     */
    init {
        super.init()
        this.title = title
    }

    /**
     * The mutable flow is not kept anywhere, so this default stays true for the dialog's lifetime;
     * override isOkButtonEnabledState() to change it.
     */
    private val isOkButtonEnabledState: StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()

    /**
     * Called to create dialog's UI
     */
    @Composable
    abstract fun Content()

    /**
     * Dialog's bottom area, placed next to the OK and Cancel buttons outside the scrolling content.
     */
    @Composable
    open fun Footer() {
        // do nothing
    }

    override fun createCenterPanel(): JComponent? {
        val panel = JewelComponent {
            // Collecting into Compose state makes the OK button and the Enter handler recompose
            // with the latest value.
            val isOkButtonEnabled by isOkButtonEnabledState().collectAsState()

          // The key handler sits on the outer column, so it sees keys coming from the content,
          // footer and buttons.
          Column(
            Modifier.fillMaxWidth().onKeyEvent { e ->
              if (e.type != KeyEventType.KeyDown) {
                // Only key-down events act; returning false leaves other events to other handlers.
                false
              } else if (e.key == Key.Enter) {
                if (isOkButtonEnabled) doOKAction()
                // Enter is consumed even when OK is disabled, so nothing else reacts to it.
                true
              } else if (e.key == Key.Escape) {
                doCancelAction()
                true
              } else {
                false
              }
            },
            verticalArrangement = Arrangement.spacedBy(12.dp)
          ) {
            if (useScrollableContainer) {
              // weight(1f) gives the content all the height that the footer row does not use.
              VerticallyScrollableContainer(Modifier.weight(1f).fillMaxWidth()) {
                Content()
              }
            } else {
              // Without scrolling, the content is centered in the space left above the footer row.
              Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Content()
              }
            }
            // Intrinsic minimum height makes the row as tall as its tallest child, so the footer
            // box below can fill that height.
            Row(Modifier.height(IntrinsicSize.Min), verticalAlignment = Alignment.Bottom) {
              Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                Footer()
              }
              // With both labels null the button area is left out and the footer takes the whole
              // row.
              if (okButtonText != null || closeActionLabel != null) {
                Box(Modifier.padding(4.dp), contentAlignment = Alignment.CenterEnd) {
                  Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                  ) {
                    val okButton: (@Composable () -> Unit)? = okButtonText?.let { buttonText ->
                      @Composable {
                        DefaultButton(
                          onClick = ::doOKAction,
                          enabled = isOkButtonEnabled
                        ) {
                          Text(buttonText)
                        }
                      }
                    }

                    val cancelButton: (@Composable () -> Unit)? = closeActionLabel?.let { buttonText ->
                      @Composable {
                        OutlinedButton(
                          onClick = ::doCancelAction
                        ) {
                          Text(buttonText)
                        }
                      }
                    }

                    // Null labels drop their button; with both set the list is [OK, Cancel].
                    val buttons: List<@Composable () -> Unit> = listOfNotNull(okButton, cancelButton)

                    val orderedButtons = when {
                      // On macOS [OK, Cancel] becomes [Cancel, OK], so OK is drawn last.
                      SystemInfo.isMac -> buttons.reversed()

                      else -> buttons
                    }

                    orderedButtons.forEach { it() }
                  }
                }
              }
            }
          }
        }
        panel.preferredSize = initialSize
        // A Swing-level Escape binding that fires while the window has focus, independent of the
        // Compose key handler.
        panel.registerKeyboardAction({ doCancelAction() }, KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW)
        return panel
    }

    /**
     * Returning null removes DialogWrapper's own button bar, so the buttons are not shown twice.
     */
    override fun createSouthPanel(): JComponent? = null // OK and Cancel buttons are created in the center panel

    /**
     * Open so a subclass can return its own flow; false disables the OK button and makes Enter do
     * nothing.
     */
    open fun isOkButtonEnabledState(): StateFlow<Boolean> = isOkButtonEnabledState

}
