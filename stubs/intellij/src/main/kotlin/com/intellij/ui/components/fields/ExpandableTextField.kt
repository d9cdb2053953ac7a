// Stand-in for the IntelliJ Platform's com.intellij.ui.components.fields.ExpandableTextField: a one-line text field
// (this host does not expand it into an area).
package com.intellij.ui.components.fields

import com.intellij.ui.components.JBTextField

open class ExpandableTextField : JBTextField(25)
