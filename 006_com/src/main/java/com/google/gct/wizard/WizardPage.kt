/*
 * Base for one wizard page: its content and optional left panel render from the shared
 * WizardState, and controlProvider derives the page's navigation control from that state.
 */
package com.google.gct.wizard

import androidx.compose.runtime.Composable

abstract class WizardPage {
  abstract val description: String

  abstract val composableContent: @Composable (WizardState) -> Unit

  open val navigationLeftPanel: @Composable (WizardState) -> Unit
    get() = { }

  abstract val controlProvider: WizardState.() -> WizardPageControl?

  open val WizardState.navigationStateDependency: Any?
    get() = Unit

  open fun isCommitPoint(): Boolean = false
}
