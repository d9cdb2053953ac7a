package com.android.studio.ml

import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.intellij.openapi.extensions.ExtensionPointName
import icons.SmlIcons
import javax.swing.Icon

/**
 * Implementers must supply productName, isPreview, chatWelcomeMessage, sampleQueries,
 * documentationUrl, completionStatusProductPrefix, bottomTimelineTierBannerText,
 * bringYourOwnKeyMessage and releaseChannel. The other members default to bundle messages or null.
 */
interface ProductBrandingProvider {
  val productName: String

  val isPreview: Boolean

  /** The icon for the AI tool window. */
  val toolWindowIcon: Icon
    get() = SmlIcons.BotToolWindow

  /** Text for the agent mode preview banner. */
  val agentModePreviewBanner: String
    get() = SmlBundle.message("sml.studiobot.timeline.agentModePreviewBanner.learnMore")

  /** Second line of the empty-state greeting. */
  fun greetingSecondLine(responseMode: ResponseMode): String =
    SmlBundle.message("sml.studiobot.timeline.emptyState.greeting.secondLine")

  /** Default welcome message in the chat ToolWindow */
  val chatWelcomeMessage: String

  val chatWelcomeInformation: ChatWelcomeInformation?
    get() = null

  /**
   * What sort of questions should you ask this AI?
   *
   * Varies depending on [ResponseMode].
   */
  fun sampleQueries(responseMode: ResponseMode): List<String>

  /**
   * Both flags give the folder hint, and attachment alone gives the attachment hint. Folder
   * selection without attachment gets the plain text, so the folder flag matters only together
   * with attachment.
   */
  fun queryBoxHint(contextAttachmentEnabled: Boolean, folderContextSelectionEnabled: Boolean): String =
    when {
      contextAttachmentEnabled && folderContextSelectionEnabled ->
        SmlBundle.message("sml.studiobot.timeline.query.emptyText.withFolderContextAttachmentHint")
      contextAttachmentEnabled && !folderContextSelectionEnabled ->
        SmlBundle.message("sml.studiobot.timeline.query.emptyText.withContextAttachmentHint")
      else -> SmlBundle.message("sml.studiobot.timeline.query.emptyText")
    }

  fun defaultRunningQueryStateMessage(): String =
    SmlBundle.message("sml.studiobot.timeline.queryState.isRunning")

  /** URL for the product documentation. */
  val documentationUrl: String

  /** URL for the release notes; empty by default. */
  val releaseNotesUrl: String
    get() = ""

  /** Product prefix used in the completion status. */
  val completionStatusProductPrefix: String

  /** Experimental notice as HTML. */
  val experimentalNoticeHtml: String
    get() = SmlBundle.message("sml.studiobot.timeline.experimentalNotice.html")

  /** Experimental notice as Markdown. */
  val experimentalNoticeMarkdown: String
    get() = SmlBundle.message("sml.studiobot.timeline.experimentalNotice.markdown")

  /** Text of the sign-in action. */
  val signInText: String
    get() = SmlBundle.getMessage("sml.completion.statusBarWidget.loginAction.text.login")

  fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo): String?

  val bringYourOwnKeyMessage: BringYourOwnKeyMessage?

  /** The tooltip of the user's tier badge; null shows none. */
  fun tierTooltip(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo): TierTooltipData? = null

  /** The release channel, if any. */
  val releaseChannel: String?

  /** Shown when a response was stopped by the user. */
  val responseStoppedText: String
    get() = SmlBundle.getMessage("sml.studiobot.timeline.error.userCancel.text")

  /** Where the assistant's settings are, as a message tells the user to open them. */
  val settingsMenuText: String
    get() = SmlBundle.getMessage("sml.studiobot.settings.title")

  companion object {
    val EP_NAME: ExtensionPointName<ProductBrandingProvider> =
      ExtensionPointName.create("com.android.sml.productBrandingProvider")

    @Deprecated(
      "Use DefaultBrandingProviderFactory instead, to select 1st party branding or 3rd party. ",
    )
    // Uses the first registered extension, otherwise DefaultProductBrandingProvider. The lookup
    // runs on every call and is not cached.
    fun getInstance(): ProductBrandingProvider =
      EP_NAME.extensionList.firstOrNull() ?: DefaultProductBrandingProvider
  }
}
