// Stand-in for the IntelliJ Platform's com.intellij.ui.UserActivityProviderComponent: a component that tells listeners
// when the user changed it.
package com.intellij.ui

import javax.swing.event.ChangeListener

interface UserActivityProviderComponent {
  fun addChangeListener(changeListener: ChangeListener)

  fun removeChangeListener(changeListener: ChangeListener)
}
