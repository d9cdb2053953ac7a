/*
 * Supplies fixed Gemini branding for ASfP: a preview flag, the product name, an HTML welcome text
 * and three sample prompts about platform tooling, with no key message, release channel or tier
 * banner.
 */
package com.android.tools.asfp.ext.gemini

import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags

class AsfpGeminiProductBrandingProvider : ProductBrandingProvider {

  override val isPreview: Boolean
    get() = true

  override val productName: String
    get() = "Gemini"

  override val chatWelcomeMessage: String
    get() = "<html><div>Gemini in ASfP is an AI coding companion that helps you develop Android more effectively!</div><p>Here are some example prompts to try out:</p></html>"

  /**
   * The same three prompts are returned for every response mode, because responseMode is never
   * read.
   */
  override fun sampleQueries(responseMode: ResponseMode): List<String> {
    return listOf(
      "Which args can I use with atest?",
      "Show an example of AIDL usage.",
      "How do I use acloud with a locally built image?"
    )
  }

  override val documentationUrl: String
    get() = ""

  override val bringYourOwnKeyMessage: BringYourOwnKeyMessage? = null

  override val releaseChannel: String? = null

  override val completionStatusProductPrefix: String
    get() = "AI Code Completion"

  /**
   * Returns null for every combination of flags and user info, so no tier banner text is ever
   * supplied.
   */
  override fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo
  ): String? {
    return null
  }
}
