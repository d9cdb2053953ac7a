package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.session.DapRequestKind
import com.android.altlang.dap.lldbcards.LldbSymbolDirectoriesContribution
import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.cards.DapCommandPhase
import com.android.altlang.dap.runkit.model.DapLaunchTemplateModel
import com.android.altlang.dap.runkit.ui.DapCardsSection
import com.android.altlang.dap.runkit.ui.DapLaunchJsonField
import com.android.altlang.dap.runkit.ui.DapPhaseField
import com.android.tools.idea.execution.common.debug.AndroidDebuggerConfigurable
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.ActionLink
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import org.jetbrains.annotations.VisibleForTesting

/**
 * The "Debugger" tab content for the native options: the cards, the Launch JSON, the per-phase LLDB
 * command fields and symbol directories, built on the launch-template model. The whole bundle is stored
 * as one per-configuration [DapNativeDebuggerState.launchTemplateJson] blob.
 */
class DapNativeDebuggerConfigurable : AndroidDebuggerConfigurable<DapNativeDebuggerState>(), Disposable {

  private val log = Logger.getInstance(DapNativeDebuggerConfigurable::class.java)

  private val model = DapLaunchTemplateModel()

  /** The Launch JSON section. */
  @VisibleForTesting
  internal val launchJsonField = DapLaunchJsonField(model = model)

  /** The Cards section, auto-refreshing off the text field's validity toggle. */
  @VisibleForTesting
  internal val cardsSection = DapCardsSection(model, { CARD_CONTEXT }, launchJsonField::isTextValid)

  /** The shared "Reset to defaults" link; visible once the template (or its text) no longer matches the prototype. */
  @VisibleForTesting
  val resetToDefaultsLink = ActionLink("Reset to defaults") { resetToDefaults() }

  /**
   * The phase ids match lldb-dap's command-list settings of the same name.
   */
  private val symbolDirectories = LldbSymbolDirectoriesContribution().createComponent(model)
  private val initCommandsField = DapPhaseField(model, DapCommandPhase("initCommands", "Init commands", "LLDB commands run before the target is created."))
  private val preRunCommandsField = DapPhaseField(model, DapCommandPhase("preRunCommands", "Pre-run commands", "LLDB commands run after the target is created, before launch."))
  private val postRunCommandsField = DapPhaseField(model, DapCommandPhase("postRunCommands", "Post-run commands", "LLDB commands run right after the process launches or attaches."))
  private val exitCommandsField = DapPhaseField(model, DapCommandPhase("exitCommands", "Exit commands", "LLDB commands run when the debug session ends."))

  /** The prototype launch template for this page's editors, computed on first use. */
  @get:VisibleForTesting
  val defaultTemplateMap: Map<String, Any?> by lazy { editorDefaults() }

  /** The exact JSON text that could not be parsed at the last load; written back verbatim while [loadedTemplate] is unchanged. */
  private var unparseableTemplateJson: String? = null

  /** The template as loaded (or as defaulted) at the last [resetFrom]; the verbatim-preservation canary. */
  private var loadedTemplate: Map<String, Any> = emptyMap()

  override val component: JComponent = panel {
    row {
      cell(cardsSection).align(AlignX.FILL)
    }
    row {
      cell(resetToDefaultsLink)
    }
    collapsibleGroup("Launch JSON") {
      row {
        cell(launchJsonField.component()).align(AlignX.FILL)
      }
    }
    row {
      cell(initCommandsField).align(AlignX.FILL)
    }
    row {
      cell(preRunCommandsField).align(AlignX.FILL)
    }
    row {
      cell(postRunCommandsField).align(AlignX.FILL)
    }
    row {
      cell(exitCommandsField).align(AlignX.FILL)
    }
    row {
      cell(symbolDirectories).align(AlignX.FILL).label("Symbol directories:", LabelPosition.TOP)
    }
  }

  init {
    // This is set before any load, so defaults resolve through the lazy map. applyTo diffs against
    // this same supplier, so loading and saving share one baseline.
    model.defaultTemplateSupplier = { defaultTemplateMap }
    // The Cards section rebuilds cards off the text field's validity toggle.
    launchJsonField.addValidityListener {
      cardsSection.refresh()
      updateResetLinkVisibility()
    }
    model.addListener { updateResetLinkVisibility() }
    // This runs once at construction so the link starts in a consistent state before the first
    // resetFrom.
    updateResetLinkVisibility()
  }

  override fun resetFrom(state: DapNativeDebuggerState) {
    val savedJson = state.launchTemplateJson
    // A null blob means never configured. A parse failure is logged and also yields null, but the
    // raw text is kept below.
    val template =
      if (savedJson == null) null
      else runCatching { LaunchTemplateChanges.parse(savedJson) }
        .onFailure { log.warn("Native debugger launch template could not be parsed", it) }
        .getOrNull()
    // Text that could not be parsed is kept verbatim so an unchanged apply writes it back as it was.
    unparseableTemplateJson = if (template == null) savedJson else null
    // With no parsed changes, the model holds plain defaults while any unparseable text waits in
    // unparseableTemplateJson.
    model.load((template ?: LaunchTemplateChanges.NONE).applyTo(defaultTemplateMap), this)
    launchJsonField.refreshFromModel()
    // This is captured after the load, so only later edits make the template differ from it.
    loadedTemplate = model.template()
    cardsSection.refresh()
    updateResetLinkVisibility()
  }

  override fun applyTo(state: DapNativeDebuggerState) {
    // Map equality is structural, so edits undone back to the loaded values still count as
    // unchanged and keep the verbatim text.
    val template = model.template()
    val verbatim = unparseableTemplateJson
    state.launchTemplateJson =
      // Text that could not be parsed and has not changed since the load lands byte-for-byte; otherwise
      // the template serializes as its changes against the defaults.
      if (verbatim != null && template == loadedTemplate) verbatim
      else LaunchTemplateChanges.between(model.defaultTemplateSupplier(), template).toJson()
  }

  /** Reloads the prototype defaults, dropping any custom values or unparseable text the user had typed. */
  private fun resetToDefaults() {
    // This is cleared before loadDefault so the model listener's visibility update already sees no
    // kept text. The next apply then writes changes instead of the old text.
    unparseableTemplateJson = null
    model.loadDefault(this)
    launchJsonField.refreshFromModel()
    cardsSection.refresh()
    updateResetLinkVisibility()
  }

  /** Shown while the template differs from the prototype, its text is invalid, or unparseable text is kept. */
  private fun updateResetLinkVisibility() {
    // For example, a default template with unparseable text kept from the last load still shows
    // the link.
    resetToDefaultsLink.isVisible = !model.isDefault || !launchJsonField.isTextValid || unparseableTemplateJson != null
  }

  override fun dispose() {
    Disposer.dispose(cardsSection)
    Disposer.dispose(initCommandsField)
    Disposer.dispose(preRunCommandsField)
    Disposer.dispose(postRunCommandsField)
    Disposer.dispose(exitCommandsField)
    Disposer.dispose(launchJsonField)
  }

  companion object {
    /** The card the native debugger edits: the built-in `lldb-builtin` generator for cpp, attach topology. */
    @VisibleForTesting
    val CARD_CONTEXT: DapCardContext =
      DapCardContext(definitionId = "lldb-builtin", language = CPP_LANGUAGE_ID, requestKind = DapRequestKind.ATTACH, adapterId = "lldb-dap")
  }
}
