// Stand-in for the IntelliJ Platform's com.intellij.openapi.actionSystem.impl.ActionButtonUtil: finds the action
// buttons under a component.
package com.intellij.openapi.actionSystem.impl

import java.awt.Component
import java.awt.Container

object ActionButtonUtil {
  /** The first ActionButton under [component] (depth first) that [condition] accepts. */
  @JvmStatic
  fun findActionButton(component: Component, condition: (ActionButton) -> Boolean): ActionButton? {
    if (component is ActionButton && condition(component)) return component
    return (component as? Container)?.components?.firstNotNullOfOrNull { findActionButton(it, condition) }
  }
}
