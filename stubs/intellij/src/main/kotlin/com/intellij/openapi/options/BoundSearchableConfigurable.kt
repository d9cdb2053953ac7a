// Stand-in for the IntelliJ Platform's com.intellij.openapi.options.BoundSearchableConfigurable: a settings page whose
// content is a UI DSL panel; applying the page writes the panel's bound values back, resetting reads them again.
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

abstract class BoundSearchableConfigurable(
  private val displayName: String,
  private val helpTopic: String?,
  private val id: String = helpTopic ?: displayName,
) : SearchableConfigurable {
  private var panel: DialogPanel? = null

  /** Lives while the page's UI does: set before [createPanel] runs, disposed with the UI. */
  var disposable: Disposable? = null
    private set

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName

  override fun getHelpTopic(): String? = helpTopic

  override fun getId(): String = id

  override fun createComponent(): JComponent {
    disposable = Disposer.newDisposable()
    return createPanel().also { panel = it }
  }

  /** This host does not compare the fields with the stored values: a shown page is applied; the bindings write only what changed. */
  override fun isModified(): Boolean = panel != null

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}
