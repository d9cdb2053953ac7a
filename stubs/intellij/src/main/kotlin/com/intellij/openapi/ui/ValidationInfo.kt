// Stand-in for the IntelliJ Platform's com.intellij.openapi.ui.ValidationInfo.
package com.intellij.openapi.ui

import javax.swing.JComponent

/** A validation error: its [message], and the [component] holding the wrong input, if one does. */
class ValidationInfo @JvmOverloads constructor(val message: String, val component: JComponent? = null)
