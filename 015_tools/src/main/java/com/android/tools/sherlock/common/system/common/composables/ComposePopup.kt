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
import androidx.compose.ui.unit.dp
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.Component
import java.awt.Dimension
import javax.swing.JComponent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

/**
 * Abstract base class for creating IntelliJ IDEA popups with Jewel/Compose UI content.
 * Handles the boilerplate of creating a JBPopup and hosting a JewelComponent,
 * including common functionality like OK/Cancel buttons.
 *
 * Example usage:
 *
 * ```kotlin
 * class MyPopup(
 *   private val message: String,
 *   title: String,
 *   project: Project? = null
 * ) : ComposePopup(project, title) {
 *
 *   @Composable
 *   override fun Content() {
 *     Text(message)
 *   }
 *
 *   override fun doOKAction() {
 *     // Handle OK button press
 *     super.doOKAction()
 *   }
 *
 *   override fun doCancelAction() {
 *     // Handle Cancel button press
 *     super.doCancelAction()
 *   }
 * }
 *
 * // Show the popup with an anchor component:
 * val popup = MyPopup("Select a package:", "Package Selection", project = myProject)
 * popup.show(anchor = containerComponent)
 *
 * // Or show centered in the focused window:
 * popup.show()
 * ```
 *
 * @property project Optional project context for the popup.
 * @param title The title of the popup window.
 * @param isModal Whether the popup should be modal. Defaults to true.
 * @param okButtonText Text for the OK button. If null, only the Cancel button is shown. Defaults to "OK".
 * @param cancelButtonText Text for the Cancel button. If null, only the OK button is shown. Defaults to "Cancel".
 * @param useScrollableContainer Whether to wrap the composable content in a scrollable container. Defaults to true.
 * @param preferredSize Optional preferred size for the popup.
 */
internal abstract class ComposePopup(
  val project: Project? = null,
  val title: String? = null,
  private val isModal: Boolean = true,
  private val okButtonText: String? = "OK",
  private val cancelButtonText: String? = "Cancel",
  private val useScrollableContainer: Boolean = true,
  private val preferredSize: Dimension? = null,
) {
  /**
   * Stays null until show() runs, so doOKAction and doCancelAction do nothing before the popup has
   * been shown.
   */
  private var popup: JBPopup? = null

  @Composable
  abstract fun Content()

  @Composable
  open fun Footer() {}

  private fun createComponent(): JComponent {
    return JewelComponent {
      // Read inside the composition, so OK becomes enabled or disabled as soon as the flow emits a
      // new value, without reopening the popup.
      val enableOk by isOkButtonEnabledState().collectAsState()

      Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        if (useScrollableContainer) {
          // weight(1f) gives the content whatever height the button row leaves, so the buttons
          // stay visible when the popup is resized.
          VerticallyScrollableContainer(modifier = Modifier.weight(1f).fillMaxWidth()) { Content() }
        } else {
          Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { Content() }
        }

        // Min intrinsic height makes the row as tall as its tallest child, which gives the
        // Footer's fillMaxHeight a bounded height to match the buttons.
        Row(
          modifier = Modifier.height(IntrinsicSize.Min),
          verticalAlignment = Alignment.Bottom,
        ) {
          Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.TopStart) { Footer() }

          // With both texts null the button area is omitted entirely, and closing then relies on
          // the popup itself or on subclass calls.
          val hasButtons = okButtonText != null || cancelButtonText != null
          if (hasButtons) {
            Box(modifier = Modifier.padding(4.dp), contentAlignment = Alignment.CenterEnd) {
              Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                okButtonText?.let { buttonText ->
                  DefaultButton(onClick = ::doOKAction, enabled = enableOk) { Text(buttonText) }
                }

                cancelButtonText?.let { buttonText ->
                  OutlinedButton(onClick = ::doCancelAction) { Text(buttonText) }
                }
              }
            }
          }
        }
      }
    }.apply { preferredSize?.let(::setPreferredSize) }
  }

  /**
   * Shows the popup centered in the focused window or below the optional [anchor].
   */
  fun show(anchor: Component? = null) {
    // A fresh component is built on every show(), so no Compose state carries over from an earlier
    // showing.
    val component = createComponent()
    val builder =
      JBPopupFactory.getInstance()
        .createComponentPopupBuilder(component, null)
        .setModalContext(isModal)
        .setRequestFocus(true)
        .setResizable(true)
        .setMovable(true)

    // The builder's title is set only when a title was given.
    title?.let(builder::setTitle)

    // Each show() overwrites this reference, so the OK and Cancel actions act only on the most
    // recently shown popup.
    popup = builder.createPopup()
    if (anchor != null) {
      popup?.showUnderneathOf(anchor)
    } else {
      popup?.showInFocusCenter()
    }
  }

  /**
   * Called when the OK button is pressed.
   *
   * By default, closes the popup with "OK". Override to add custom behavior
   * but should call super.doOKAction() to close the popup.
   */
  open fun doOKAction() {
    // Passes no input event to the close.
    popup?.closeOk(null)
  }

  /**
   * Called when the Cancel button is pressed.
   *
   * By default, cancels the popup. Override to add custom behavior
   * but should call super.doCancelAction() to cancel the popup.
   */
  open fun doCancelAction() {
    popup?.cancel()
  }

  /**
   * Returns a state flow indicating whether the OK button should be enabled.
   *
   * By default, the OK button is always enabled. Override to provide custom
   * enable/disable logic.
   */
  open fun isOkButtonEnabledState(): StateFlow<Boolean> = MutableStateFlow(true).asStateFlow()
}
