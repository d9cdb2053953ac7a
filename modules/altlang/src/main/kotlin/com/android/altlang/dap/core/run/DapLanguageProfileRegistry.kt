package com.android.altlang.dap.core.run

import com.android.altlang.dap.core.adapter.DapAdapterDescriptor
import com.android.altlang.dap.core.language.DapLanguageProfile

/** The registered language profiles and adapters (extension points `com.android.altlang.dap.languageProfile`, `.adapter`). */
class DapLanguageProfileRegistry {
  fun profiles(): List<DapLanguageProfile> = DapLanguageProfile.EP_NAME.extensionList

  /** The registered profile of [languageId]; fails when none is registered. */
  fun profileFor(languageId: String): DapLanguageProfile =
    profiles().firstOrNull { it.id == languageId } ?: error("No DAP language profile '$languageId' is registered")

  fun adapters(): List<DapAdapterDescriptor> = DapAdapterDescriptor.EP_NAME.extensionList

  /** The profiles of the languages that the adapter [adapterId] debugs. */
  fun profilesForAdapter(adapterId: String): List<DapLanguageProfile> {
    val languageIds = adapters().filter { it.id == adapterId }.flatMap { it.languageIds }.toSet()
    return profiles().filter { it.id in languageIds }
  }
}

val dapRegistry: DapLanguageProfileRegistry = DapLanguageProfileRegistry()
