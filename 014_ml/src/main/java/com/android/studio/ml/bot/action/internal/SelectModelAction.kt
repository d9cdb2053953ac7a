/*
 * Lets the user choose which registered model provider is active, through a filterable popup, and
 * offers lookups by id or name. Providers from the extension point are wrapped into
 * BackingModelProvider objects once, when its companion is initialized, and both the popup and the
 * companion helpers search that cached list. The popup preselects the wrapper whose id matches the
 * active provider. Choosing an item passes the wrapped provider to
 * ModelProvider.setActiveModelProvider, and update later relabels the action with the active
 * provider's name.
 */
package com.android.studio.ml.bot.action.internal

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.SmlBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.SimpleListCellRenderer

import java.util.Locale
import javax.swing.JList
import javax.swing.ListSelectionModel
import kotlin.math.min

import org.jetbrains.annotations.Nls

/**
 * This will pop up a list of LLM models for the user to choose from
 */
internal class SelectModelAction : DumbAwareAction(SmlBundle.message("sml.studiobot.internal.modelSelect.textWithoutName")) {

  /**
   * Recomputed on every read by matching the active provider's id against the cached list.
   * forModel throws if there is no match, so update and the preselection both need the active
   * provider to be registered.
   */
  private val currentModel: BackingModelProvider<ModelProvider>
    get() {
      val modelId = ModelProvider.activeModelProvider()
      return BackingModelProvider.forModel(modelId)
    }

  /**
   * With BGT, update runs on a background thread, not the Swing event thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val modelName = currentModel.displayName()
    e.presentation.text = SmlBundle.message("sml.studiobot.internal.modelSelect.text", modelName)
  }

  override fun actionPerformed(e: AnActionEvent) {

    val available = BackingModelProvider.getAvailableModelProviders()

    // At most five rows show before scrolling. setSelectedValue can find currentModel because both
    // come from the same cached wrapper instances, which have no equals override.
    val builder = JBPopupFactory.getInstance().createPopupChooserBuilder(available)
      .setVisibleRowCount(min(available.size, 5))
      .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
      .setSelectedValue(currentModel, true)

    // Filtering uses the same display name the renderer shows, so typed text matches what is
    // visible.
    val popup = builder.setItemChosenCallback { setActiveModelProvider(it.modelProvider) }
      .setRenderer(object : SimpleListCellRenderer<BackingModelProvider<ModelProvider>>() {
        override fun customize(
          list: JList<out BackingModelProvider<ModelProvider>>,
          value: BackingModelProvider<ModelProvider>?,
          index: Int,
          selected: Boolean,
          hasFocus: Boolean,
        ) {
          text = value?.displayName()
        }
      })
      .setNamerForFiltering { it.displayName() }
      .setAutoPackHeightOnFiltering(false)
      .setTitle(SmlBundle.message("sml.studiobot.internal.modelSelect.dialogTitle"))
      .createPopup()

    popup.showCenteredInCurrentWindow(e.project!!)
  }

  /**
   * Wraps a model provider so it can be shown in the popup
   */
  private class BackingModelProvider<T>
  internal constructor(
    val modelProvider: T,
  ) where T : ModelProvider {

    @Nls
    fun displayName(): String {
      return modelProvider.displayName()
    }

    companion object {
      /**
       * Kept in extension-point order, so lookups return the first match.
       */
      private val availableModelProviders: List<BackingModelProvider<ModelProvider>> =
        ModelProvider.EP_NAME.extensionList.map { BackingModelProvider(it) }.toList()

      fun getAvailableModelProviders() = availableModelProviders

      fun <T : ModelProvider> forModel(model: T): BackingModelProvider<ModelProvider> {
        return (availableModelProviders.find { it.modelProvider.id == model.id }
                ?: error("Unsupported model provider with id: ${model.id}, available: ${availableModelProviders.joinToString(", ") { it.modelProvider.id }}"))
      }
    }
  }

  companion object {
    private fun setActiveModelProvider(model: ModelProvider) {
      ModelProvider.setActiveModelProvider(model)
    }

    fun findModelProviderById(id: String): ModelProvider? {
      return BackingModelProvider.getAvailableModelProviders().find { it.modelProvider.id == id }?.modelProvider
    }

    /**
     * Matching ignores case, so "Foo" and "foo" both match. With duplicate names, the earlier
     * provider in the list wins.
     */
    fun findModelProviderByName(name: String): ModelProvider? {
      return BackingModelProvider.getAvailableModelProviders().find { it.modelProvider.displayName().equals(name, ignoreCase = true) }?.modelProvider
    }

    /**
     * Returns false if no provider has the name or if the first match is disabled. A disabled
     * first match hides an enabled duplicate.
     */
    fun setActiveModelProvider(name: String): Boolean {
      val modelProvider = findModelProviderByName(name) ?: return false
      if (!modelProvider.isEnabled) return false

      setActiveModelProvider(modelProvider)
      return true
    }

    /**
     * Names are lowercased with Locale.ROOT, and they still resolve through
     * findModelProviderByName because it ignores case.
     */
    fun getAvailableModelProviderNames(): List<String> {
      return BackingModelProvider.getAvailableModelProviders().map { it.modelProvider.displayName().lowercase(Locale.ROOT) }
    }
  }
}
