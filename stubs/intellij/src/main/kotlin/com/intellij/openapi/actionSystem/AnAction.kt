// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.AnAction.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

/** A command of a menu: [update] sets its presentation for an event, [actionPerformed] runs it. */
abstract class AnAction @JvmOverloads constructor(text: String? = null, description: String? = null, icon: Icon? = null) {
  @get:JvmName("templatePresentationValue")
  val templatePresentation: Presentation = Presentation(text).also {
    it.description = description
    it.icon = icon
  }

  /** An action whose text comes from [dynamicText] (read once here). */
  constructor(dynamicText: java.util.function.Supplier<String>, icon: Icon?) : this(dynamicText.get(), null, icon)

  // Java-style accessor as well, as Kotlin callers of the platform use both forms.
  fun getTemplatePresentation(): Presentation = templatePresentation

  val templateText: String?
    get() = templatePresentation.text

  open fun update(e: AnActionEvent) {}

  /** Whether a toolbar shows the action's text beside its icon. */
  open fun displayTextInToolbar(): Boolean = false

  abstract fun actionPerformed(e: AnActionEvent)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  /** Whether the action may run while the IDE indexes (the platform's PossiblyDumbAware). */
  open fun isDumbAware(): Boolean = false

  /** Runs this action when one of [shortcutSet]'s keystrokes is typed while [component] (or a child) has focus. */
  fun registerCustomShortcutSet(shortcutSet: ShortcutSet, component: javax.swing.JComponent?) {
    component ?: return
    for (stroke in shortcutSet.keyStrokes) {
      component.registerKeyboardAction({
        actionPerformed(AnActionEvent.createFromDataContext("keyboard shortcut", Presentation(templatePresentation.text), DataContext.EMPTY_CONTEXT))
      }, stroke, javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
    }
  }

  /** The action's own shortcuts; this host keeps shortcuts in the keymap by action id, so none. */
  val shortcutSet: ShortcutSet
    get() = CustomShortcutSet()

  /** Takes [sourceAction]'s shortcuts; this host keeps shortcuts in the keymap by action id, not on actions. */
  fun copyShortcutFrom(sourceAction: AnAction) {}

  override fun toString() = templatePresentation.text ?: javaClass.name
}
