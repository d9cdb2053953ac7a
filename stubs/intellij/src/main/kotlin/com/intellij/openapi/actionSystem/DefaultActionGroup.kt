// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.DefaultActionGroup.
package com.intellij.openapi.actionSystem

import java.util.concurrent.CopyOnWriteArrayList

open class DefaultActionGroup : ActionGroup {
  private val actions = CopyOnWriteArrayList<AnAction>()

  constructor() : super()

  constructor(vararg actions: AnAction) : super() {
    this.actions += actions
  }

  constructor(actions: List<AnAction>) : super() {
    this.actions += actions
  }

  constructor(name: String?, popup: Boolean) : super(name, popup)

  val childrenCount: Int
    get() = actions.size

  val childActionsOrStubs: Array<AnAction>
    get() = actions.toTypedArray()

  /**
   * This stub adds any action without a check, including the group itself, unlike the platform,
   * which throws on adding a group to itself.
   */
  fun add(action: AnAction) {
    actions += action
  }

  fun addAll(actions: Collection<AnAction>) = addAll(*actions.toTypedArray())

  fun addAll(vararg actions: AnAction) {
    this.actions += actions
  }

  fun addSeparator() = add(Separator.getInstance())

  /** Adds [action] before the others. */
  fun addFirst(action: AnAction) = actions.add(0, action)

  fun remove(action: AnAction) {
    actions.remove(action)
  }

  fun removeAll() = actions.clear()

  /** Makes this group hold [group]'s children (copied, not shared). */
  fun copyFromGroup(group: DefaultActionGroup) {
    actions.clear()
    actions += group.childActionsOrStubs
  }

  override fun getChildren(e: AnActionEvent?): Array<AnAction> = actions.toTypedArray()
}
