// Stand-in for the IntelliJ Platform's com.intellij.platform.workspace.storage.impl.containers.MutableWorkspaceList:
// a list field of a generated entity that reports its in-place changes to the builder.
package com.intellij.platform.workspace.storage.impl.containers

class MutableWorkspaceList<E>(elements: Collection<E>) : AbstractMutableList<E>() {
  private val elements = ArrayList(elements)
  private var updateAction: ((List<E>) -> Unit)? = null

  fun setModificationUpdateAction(action: (List<E>) -> Unit) {
    updateAction = action
  }

  fun cleanModificationUpdateAction() {
    updateAction = null
  }

  override val size: Int get() = elements.size

  override fun get(index: Int): E = elements[index]

  override fun add(index: Int, element: E) {
    elements.add(index, element)
    updateAction?.invoke(elements)
  }

  override fun removeAt(index: Int): E = elements.removeAt(index).also { updateAction?.invoke(elements) }

  override fun set(index: Int, element: E): E = elements.set(index, element).also { updateAction?.invoke(elements) }
}
