// Stand-in for the IntelliJ Platform's com.intellij.ui.dsl.builder.panel function: builds a DialogPanel from rows.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel

/** The rows that [init] adds, laid out one under the other; bound fields show their values at once. */
fun panel(init: Panel.() -> Unit): DialogPanel = DialogPanel().also { Panel(it, it, 0, null).apply(init).layoutRows() }
