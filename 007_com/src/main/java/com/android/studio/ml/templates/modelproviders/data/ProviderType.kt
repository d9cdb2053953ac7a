/*
 * Provider kinds; ModelDataStateManager stores each constant's name and parses it back.
 */
package com.android.studio.ml.templates.modelproviders.data

enum class ProviderType {
  GEMINI,
  LOCAL,
  REMOTE,
  AI_STUDIO,
}
