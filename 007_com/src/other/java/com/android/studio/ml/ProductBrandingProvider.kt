package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.extensions.ExtensionPointName

/** Provides platform-specific customizations for how the product is branded. */
interface ProductBrandingProvider {

  /** Returns the brand name to be displayed within the product. E.g. "Studio Bot". */
  val productName: String

  /** Returns true if we need to communicate this is a preview product to the user */
  val isPreview: Boolean

  /**
   * The default comes from the bundle; an override replaces the text for all response modes.
   */
  val agentModePreviewBanner: String
    get() = SmlBundle.message("sml.studiobot.timeline.agentModePreviewBanner.learnMore")

  /**
   * The default ignores responseMode and returns one bundle message; implementers can vary the
   * line per mode.
   */
  fun greetingSecondLine(responseMode: ResponseMode): String {
    return SmlBundle.message("sml.studiobot.timeline.emptyState.greeting.secondLine")
  }

  /** A message to display to the user prior to the person starting any conversation. */
  val chatWelcomeMessage: String

  /**
   * Get welcome information to display in the chat panel.
   *
   * See [ChatWelcomeInformation] for details about the various fields that can configure a welcome
   * message.
   *
   * @return A configuration for the chat welcome message, or null if there is no welcome
   *   information.
   */
  val chatWelcomeInformation: ChatWelcomeInformation?
    get() = null

  /** List of sample queries */
  fun sampleQueries(responseMode: ResponseMode): List<String>

  /**
   * URL to display in hyperlinks within the chat window pointing at documentation. E.g.
   * "https://developer.android.com/studio/gemini/".
   */
  val documentationUrl: String

  /**
   * URL to display in hyperlinks within the chat window pointing at release notes. E.g.
   * "https://developer.android.com/studio/releases/canary". Return an empty string if you don't
   * want to show the 'Release Notes' link in the about panel.
   */
  val releaseNotesUrl: String
    get() = ""

  /** Prefix for product settings logos */
  val completionStatusProductPrefix: String

  /**
   * The HTML and Markdown forms are separate strings, so an override of one does not change the
   * other.
   */
  val experimentalNoticeHtml: String
    get() = SmlBundle.message("sml.studiobot.timeline.experimentalNotice.html")

  val experimentalNoticeMarkdown: String
    get() = SmlBundle.message("sml.studiobot.timeline.experimentalNotice.markdown")

  /** Returns the text to be displayed on the sign in link */
  val signInText: String
    get() = SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.login")

  /**
   * Returns the text displayed in the small banner above the chat input textbox in the chat panel
   * with information regarding license types and response modes. E.g. "Your license: Gemini Code
   * Assist Standard. Response mode: Fast".
   */
  fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo): String?

  /**
   * Gets this product's 'bring your own key' messages to be displayed in the chat panel.
   *
   * See [BringYourOwnKeyMessage].
   *
   * @return Messages to be displayed in chat for this product in the 'bring your own key' case.
   *   Null if we don't want to see any particular messages.
   */
  val bringYourOwnKeyMessage: BringYourOwnKeyMessage?

  /** Returns the release channel identifier of this IDE. */
  val releaseChannel: String?

  companion object {

    // Only the first registered provider is used, in extension order; with none registered,
    // DefaultProductBrandingProvider is returned.
    val EP_NAME =
      ExtensionPointName.create<ProductBrandingProvider>(
        "com.android.sml.productBrandingProvider"
      )

    /** Returns the singular 'ProductBrandingProvider' for this product. */
    fun getInstance(): ProductBrandingProvider =
      EP_NAME.extensionList.firstOrNull() ?: DefaultProductBrandingProvider
  }
}
