// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.ActionManager.
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.children
import com.intellij.ide.plugins.get
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import org.w3c.dom.Element

/**
 * The actions by id: those of every plugin.xml's `<actions>` (`<action id class text/>`, `<group id text popup>`
 * with nested actions, groups, `<separator/>`, `<reference ref/>` and `<add-to-group group-id anchor/>`).
 * A group that add-to-group names and no plugin.xml defines is made as a popup group of that id.
 */
@Service(Service.Level.APP)
open class ActionManager {
  private val actions = LinkedHashMap<String, AnAction>()
  private val pending = mutableListOf<() -> Unit>()

  /** The keystroke that each action's `<keyboard-shortcut first-keystroke>` names. */
  private val keyStrokes = LinkedHashMap<String, javax.swing.KeyStroke>()

  /** The keyboard shortcut of the action [actionId], if its plugin.xml gives one. */
  fun getKeyboardShortcut(actionId: String): KeyboardShortcut? =
    synchronized(actions) { keyStrokes[actionId] }?.let { KeyboardShortcut(it, null) }

  /**
   * Runs, for a key pressed in [editor]'s text [area], the action whose shortcut it is, when that action is enabled
   * there (its event has the editor and its project); the key then goes no further. Returns whether one ran.
   */
  fun performEditorShortcut(editor: com.intellij.openapi.editor.Editor, e: java.awt.event.KeyEvent): Boolean {
    val stroke = javax.swing.KeyStroke.getKeyStrokeForEvent(e)
    val ids = synchronized(actions) { keyStrokes.filterValues { it == stroke }.keys.toList() }
    for (id in ids) {
      val action = getAction(id) ?: continue
      val data = DataContext { key ->
        when (key) { CommonDataKeys.EDITOR.name -> editor; CommonDataKeys.PROJECT.name -> editor.project; else -> null }
      }
      val event = AnActionEvent(e, data, "EditorShortcut", Presentation(action.templatePresentation.text), this, e.modifiersEx)
      action.update(event)
      if (!event.presentation.isEnabled) continue
      action.actionPerformed(event)
      e.consume()
      return true
    }
    return false
  }

  init {
    // Actions that look up other actions while they are created (e.g. to copy a shortcut) reach this manager.
    constructing = this
    try {
      (ApplicationManager.getApplication() as? ApplicationImpl)?.let { app ->
        app.plugins.actions.forEach { register(it, null, app) }
        pending.forEach { it() }
        pending.clear()
        // Then each plug-in's action configuration customizers change the actions (replace, add, hide).
        for (customizer in app.extensionArea.getExtensions("com.intellij.actionConfigurationCustomizer")) {
          try {
            (customizer as com.intellij.openapi.actionSystem.impl.ActionConfigurationCustomizer).customize(this)
          }
          catch (e: Throwable) {
            System.err.println("Action configuration customizer ${customizer.javaClass.name} failed: $e")
          }
        }
      }
    }
    finally {
      constructing = null
    }
  }

  open fun getAction(id: String): AnAction? = synchronized(actions) { actions[id] }

  /** Runs [action] at [place] (on the calling thread, [now] or not); the future is done when it has run. */
  open fun tryToExecute(action: AnAction, inputEvent: java.awt.event.InputEvent?, contextComponent: java.awt.Component?, place: String?, now: Boolean): java.util.concurrent.Future<*> {
    action.actionPerformed(AnActionEvent(inputEvent, DataContext.EMPTY_CONTEXT, place ?: "", action.templatePresentation.clone(), this, 0))
    return java.util.concurrent.CompletableFuture.completedFuture(Unit)
  }

  open fun registerAction(actionId: String, action: AnAction) {
    synchronized(actions) { actions[actionId] = action }
  }

  open fun unregisterAction(actionId: String) {
    synchronized(actions) { actions.remove(actionId) }
  }

  open fun getId(action: AnAction): String? = synchronized(actions) { actions.entries.firstOrNull { it.value === action }?.key }

  /** A toolbar of [group]'s actions; the actions see [place] as their event's place. */
  open fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): com.intellij.openapi.actionSystem.impl.ActionToolbarImpl =
    com.intellij.openapi.actionSystem.impl.ActionToolbarImpl(place, group, horizontal)

  /** A popup menu with one item per action of [group]; an item runs its action on the target component's data. */
  open fun createActionPopupMenu(place: String, group: ActionGroup): ActionPopupMenu = object : ActionPopupMenu {
    private var target: javax.swing.JComponent? = null
    override val component = javax.swing.JPopupMenu().also { menu ->
      for (action in group.getChildren(null)) {
        menu.add(javax.swing.JMenuItem(action.templatePresentation.text ?: "").apply {
          addActionListener { action.actionPerformed(AnActionEvent.createFromDataContext(place, Presentation(action.templatePresentation.text), dataContextOf(target))) }
        })
      }
    }

    override fun setTargetComponent(component: javax.swing.JComponent) { target = component }
  }

  private fun dataContextOf(component: java.awt.Component?): DataContext = DataContext { dataId ->
    generateSequence(component) { it.parent }.firstNotNullOfOrNull { (it as? DataProvider)?.getData(dataId) }
  }

  open fun getActionIdList(idPrefix: String): List<String> = synchronized(actions) { actions.keys.filter { it.startsWith(idPrefix) } }

  private fun register(element: Element, parent: DefaultActionGroup?, app: ApplicationImpl) {
    val action = try {
      when (element.tagName) {
        "action" -> app.instantiate(Class.forName(element["class"]!!)) as AnAction
        "group" -> (element["class"]?.let { app.instantiate(Class.forName(it)) as ActionGroup } ?: DefaultActionGroup())
          .also { group -> group.isPopup = element["popup"].toBoolean() }
        "separator" -> Separator.getInstance()
        "reference" -> {
          val ref = element["ref"] ?: element["id"]
          if (parent != null && ref != null) pending += { getAction(ref)?.let(parent::add) }
          return
        }
        else -> return
      }
    }
    catch (e: Throwable) {
      System.err.println("Cannot create action ${element["id"]} (${element["class"]}): $e")
      return
    }
    element["text"]?.let { action.templatePresentation.text = it }
    element["description"]?.let { action.templatePresentation.description = it }
    element["id"]?.let { registerAction(it, action) }
    for (shortcut in element.children("keyboard-shortcut")) {
      val stroke = javax.swing.KeyStroke.getKeyStroke(shortcut["first-keystroke"] ?: continue) ?: continue
      element["id"]?.let { synchronized(actions) { keyStrokes[it] = stroke } }
    }
    parent?.add(action)
    if (action is DefaultActionGroup) element.children().forEach { register(it, action, app) }
    for (addTo in element.children("add-to-group")) {
      val groupId = addTo["group-id"] ?: continue
      pending += {
        val group = getAction(groupId) as? DefaultActionGroup
          ?: DefaultActionGroup(groupId, true).also { registerAction(groupId, it) }
        if (addTo["anchor"] == "first") group.addFirst(action) else group.add(action)
      }
    }
  }

  companion object {
    @Volatile private var constructing: ActionManager? = null

    @JvmStatic
    fun getInstance(): ActionManager = constructing ?: service()
  }
}
