// Stand-in for the IntelliJ Platform's com.intellij.ide.dnd.DnDEvent: a drag over or drop on a target.
package com.intellij.ide.dnd

import java.awt.datatransfer.Transferable

class DnDEvent(val attachedObject: Transferable?) {
  var isDropPossible: Boolean = false
    private set

  fun setDropPossible(possible: Boolean) {
    isDropPossible = possible
  }
}
