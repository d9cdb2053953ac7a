package com.android.altlang.dap.runkit.cards

import com.intellij.openapi.extensions.ExtensionPointName

/** Offers the cards for the adapters and languages it knows (extension point `com.android.altlang.dap.cardProvider`). */
interface DapCardProvider {
  /** The cards for [context], or null when this provider has none for it. */
  fun cardSet(context: DapCardContext): DapCardSet?

  companion object {
    val EP_NAME: ExtensionPointName<DapCardProvider> = ExtensionPointName.create("com.android.altlang.dap.cardProvider")

    /** Every registered provider's cards for [context], in registration order; null when none has any. */
    fun merged(context: DapCardContext): DapCardSet? {
      val sets = EP_NAME.extensionList.mapNotNull { it.cardSet(context) }
      if (sets.isEmpty()) return null
      return DapCardSet(
        phases = sets.flatMap { it.phases }.distinctBy { it.key },
        cards = sets.flatMap { it.cards }.distinctBy { it.id },
        symbolDirectories = sets.flatMap { it.symbolDirectories }.distinctBy { it.id },
        optionsGroupTitle = sets.first().optionsGroupTitle,
        launchTokens = sets.flatMap { it.launchTokens }.distinctBy { it.name },
        scopes = sets.flatMap { it.scopes }.distinctBy { it.id },
      )
    }
  }
}
