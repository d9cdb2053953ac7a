// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.ChangeContext: what changed a cell's value.
package com.intellij.ui.dsl.builder

import java.util.EventObject

class ChangeContext(val event: EventObject?, val binding: Boolean)
