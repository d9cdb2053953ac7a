package com.android.studio.ml.bot

/** This class provides AIDA specific mappings to [SmlConversation.ResponseChunk.metadata] keys. */
internal object AidaConversationMetadataKeys {
  /** SML metadata object from the SML response proto keyed by this constant. */
  const val SML_METADATA = "SML_METADATA"

  /** A boolean metadata flag indicating a verified AIDA response when set to true. */
  const val IS_VERIFIED_RESPONSE = "IS_VERIFIED_RESPONSE"
}
