package com.android.altlang.dap.lldbcards

import com.android.altlang.dap.runkit.cards.DapCardContext
import com.android.altlang.dap.runkit.cards.DapCardProvider
import com.android.altlang.dap.runkit.cards.DapCardSet

/** Contributes the LLDB card set to DAP adapters that speak the lldb-dap or CodeLLDB dialect. */
class LldbCardsProvider : DapCardProvider {
  /**
   * Returns null for any dialect other than lldb-dap or CodeLLDB.
   */
  override fun cardSet(context: DapCardContext): DapCardSet? {
    // Both dialects get the shared LLDB cards; the ASLR option and the Rust visualizers
    // are offered for lldb-dap only.
    val rustOnLldbDap = context.requestDialect == "lldb-dap" && context.languageId == "rust"
    return if (context.requestDialect == "lldb-dap" || context.requestDialect == CODELLDB_DIALECT) {
      DapCardSet(
          phases = LldbCardCatalog.PHASES,
          cards =
              buildList {
                addAll(LldbCardCatalog.SHARED_CARDS)
                // The ASLR card writes an lldb-dap launch key, so CodeLLDB sessions never get it.
                if (context.requestDialect == "lldb-dap") add(LldbCardCatalog.DONT_DISABLE_ASLR)
                // This card's `$RUST_VISUALIZERS` placeholder resolves only because the same
                // condition adds RUST_VISUALIZERS_TOKEN to launchTokens below.
                if (rustOnLldbDap) add(LldbCardCatalog.RUST_VISUALIZERS)
              },
          symbolDirectories = listOf(LldbSymbolDirectoriesContribution()),
          optionsGroupTitle = "LLDB Options",
          launchTokens = if (rustOnLldbDap) listOf(LldbCardCatalog.RUST_VISUALIZERS_TOKEN) else emptyList(),
          scopes = LldbCardCatalog.SCOPES
      )
    } else {
      null
    }
  }
}

/**
 * Only CodeLLDB is named here; "lldb-dap" is compared as a literal above.
 */
private const val CODELLDB_DIALECT = "codelldb"
