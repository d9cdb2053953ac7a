package com.android.studio.ml

/** The kind of account the signed-in user has with the model service: it decides the model provider. */
sealed interface GeminiUserInfo {
  /** The name of the user's tier, as the tier server names it; null when it names none. */
  val tierName: String?
    get() = null

  /** Where the user can upgrade from this tier (Markdown); null when there is no upgrade. */
  val upgradePath: String?
    get() = null

  /** An individual, unpaid account. */
  data object Free : GeminiUserInfo

  /** An individual account whose tier the tier server flag names. */
  data class Consumer(override val tierName: String?, override val upgradePath: String?) : GeminiUserInfo

  /** A business account with a licence for the enterprise tier. */
  data object Business : GeminiUserInfo

  companion object {
    fun isBusiness(info: GeminiUserInfo?): Boolean = info is Business

    fun isFree(info: GeminiUserInfo?): Boolean = info is Free || info is Consumer
  }
}
