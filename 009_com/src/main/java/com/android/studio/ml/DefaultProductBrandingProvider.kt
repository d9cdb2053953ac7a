/*
 * Supplies fallback branding as a singleton: product name, status-bar prefix and welcome text come
 * from SmlBundle on each read, while sample queries, banner text, key message and release channel
 * are empty or null.
 */
package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.application.ApplicationInfo
import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

object DefaultProductBrandingProvider : ProductBrandingProvider {
  /**
   * Only the object itself may write this, and it never does, so it stays false.
   */
  override var isPreview: Boolean = false
    private set

  override val productName
    get() = SmlBundle.message("sml.aiplugin.product.name.default")

  /**
   * The IDE version name from ApplicationInfo fills the message placeholder.
   */
  override val chatWelcomeMessage: String
    get() =
      SmlBundle.message(
        "sml.studiobot.timeline.emptyState.instructions.html",
        ApplicationInfo.getInstance().getVersionName(),
      )

  override fun sampleQueries(responseMode: ResponseMode) = emptyList<String>()

  override val documentationUrl = ""

  override val completionStatusProductPrefix: String
    get() = SmlBundle.message("sml.completion.statusBarWidget.displayName")

  override fun bottomTimelineTierBannerText(
    studioBotFlags: StudioBotFlags,
    userInfo: GeminiUserInfo,
  ): String? = null

  override val bringYourOwnKeyMessage: BringYourOwnKeyMessage? = null

  override val releaseChannel: String? = null
}
