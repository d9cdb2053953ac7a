/*
 * Supplies the user-facing branding for the plugin's AI assistant: product name, tool window and
 * status bar icons, menu and diff labels, hints, sample queries and notice texts, mostly read
 * fresh from message bundles on each access. A few values depend on runtime state: the user tier
 * service's Ready state drives the tier banner, the release channel and the announcement card, and
 * the active model provider's state limits the chat sample queries. The feature flags service and
 * a persisted dismissal setting gate both the announcement card and the model footer. The footer
 * is built by parsing a model id with getModelVersion.
 */
package com.google.tools.intellij.aiplugin

import androidx.annotation.VisibleForTesting
import androidx.compose.runtime.internal.StabilityInferred
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.AnnouncementCardInformation
import com.android.studio.ml.BringYourOwnKeyMessage
import com.android.studio.ml.ChatWelcomeInformation
import com.android.studio.ml.GeminiUserInfo
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.TipsCardInformation
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.StudioBotFlags
import com.google.tools.intellij.aiplugin.action.ActionIcons
import com.google.tools.intellij.aiplugin.action.StatusBarIcons
import com.google.tools.intellij.aiplugin.flag.FeatureFlagsService
import com.google.tools.intellij.aiplugin.state.AiPluginSettingsProvider
import com.google.tools.intellij.aiplugin.tier.UserTierService
import com.intellij.openapi.components.service
import com.intellij.openapi.keymap.KeymapUtil
import icons.SmlIcons
import icons.SmlIconsCompose
import javax.swing.Icon

/**
 * Every getter recomputes its value on each read, so a change in bundles, tier state or settings
 * shows up on the next access without any refresh call.
 */
@StabilityInferred(parameters = 0)
class AiPluginProductBrandingProvider: ProductBrandingProvider {
  override val productName: String
    get() = SmlIjBundle.message("aiplugin.product.name")

  override val isPreview: Boolean
    get() = false

  val toolWindowTitle: String
    get() = SmlBundle.message("sml.aiplugin.toolwindow.name.gemini")

  override val toolWindowIcon: Icon
    get() = SmlIcons.BotToolWindow

  // Top-level values of this package; qualified so they don't resolve to the members of the same name.
  override val chatWelcomeMessage: String
    get() = com.google.tools.intellij.aiplugin.chatWelcomeMessage

  override val chatWelcomeInformation: ChatWelcomeInformation?
    get() = com.google.tools.intellij.aiplugin.chatWelcomeInformation

  override val agentModePreviewBanner: String
    get() = SmlIjBundle.message("aiplugin.timeline.agentModePreviewBanner.learnMore")


  override fun sampleQueries(responseMode: ResponseMode): List<String> {
    // A provider that is missing requirements gets no chat sample queries, so chat mode returns an
    // empty list; otherwise it returns keys sampleQuery1 to sampleQuery4.
    val providerState = ActiveModelProvider.getInstance().currentOrNull()?.state
    val totalSampleQueriesCount =
      if (providerState is ModelProvider.State.MissingRequirements) 0 else 4

    return when (responseMode) {
      ResponseMode.Chat -> (1..totalSampleQueriesCount).map {
        SmlIjBundle.message("aiplugin.timeline.emptyState.sampleQuery$it")
      }
      // Agent mode always returns its two fixed queries, whatever the provider state.
      ResponseMode.Agent -> listOf(
        SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery1"),
        SmlIjBundle.message("aiplugin.timeline.emptyState.agentMode.sampleQuery2")
      )
    }
  }

  /**
   * Folder selection only matters together with context attachment: (true, true) gives the folder
   * hint, (true, false) gives the attachment hint, and (false, true) or (false, false) gives the
   * plain empty text.
   */
  override fun queryBoxHint(contextAttachmentEnabled: Boolean, folderContextSelectionEnabled: Boolean): String {
    return if (contextAttachmentEnabled && folderContextSelectionEnabled) {
      SmlBundle.message("sml.studiobot.timeline.query.emptyText.withFolderContextAttachmentHint")
    } else if (contextAttachmentEnabled && !folderContextSelectionEnabled) {
      SmlBundle.message("sml.studiobot.timeline.query.emptyText.withContextAttachmentHint")
    } else {
      SmlBundle.message("sml.studiobot.timeline.query.emptyText")
    }
  }

  override fun defaultRunningQueryStateMessage(): String {
    return SmlBundle.message("sml.studiobot.timeline.queryState.isRunning")
  }

  override val documentationUrl: String
    get() = "https://developers.google.com/gemini-code-assist/ui/docs"

  override val releaseNotesUrl: String
    get() = SmlIjBundle.message("aiplugin.release.notes.link")

  override val completionStatusProductPrefix: String
    get() = SmlIjBundle.message("aiplugin.completion.status.bar.prefix")

  override val experimentalNoticeHtml: String
    get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.html")

  override val experimentalNoticeMarkdown: String
    get() = SmlIjBundle.message("aiplugin.timeline.experimentalNotice.markdown")

  override val signInText: String
    get() = SmlIjBundle.message("aiplugin.onboarding.auth.cta.login")

  /**
   * Returns the tier name only while the tier service state is Ready; in any other state the safe
   * cast yields null and no banner text is given.
   */
  override fun bottomTimelineTierBannerText(studioBotFlags: StudioBotFlags, userInfo: GeminiUserInfo): String? {
    val currentUserTier = (UserTierService.getInstance().currentState.value as? UserTierService.State.Ready)?.currentUserTier
    return currentUserTier?.name
  }

  /**
   * Null both when the tier state is not Ready and when a Ready state carries no release channel.
   */
  override val releaseChannel: String?
    get() = (UserTierService.getInstance().currentState.value as? UserTierService.State.Ready)
      ?.releaseChannel?.name

  override val responseStoppedText: String
    get() = SmlBundle.message("sml.studiobot.timeline.error.userCancel.text")

  val askText: String
    get() = SmlBundle.message("sml.studiobot.ask.gemini.text")

  val askDescription: String
    get() = SmlBundle.message("sml.studiobot.ask.gemini.description")

  /**
   * Always builds a card, despite the nullable type: the tips markdown with the shortcut filled
   * in, then the next-edit tip only when shouldShowNextEditTip() is true, then
   * finishChangesMarkdown.
   */
  val tipsCardInformation: TipsCardInformation?
    get() {
      // Looks up the current keymap text for the custom transform action, so the tip shows the
      // user's own binding.
      val keyShortcut = KeymapUtil.getShortcutText("aiplugin.custom.transform")

      return TipsCardInformation(
          SmlIjBundle.message("aiplugin.timeline.tipsCard.markdown", keyShortcut) +
          (if (shouldShowNextEditTip()) SmlIjBundle.message("aiplugin.timeline.tipsCard.next.edit")
          else "") + finishChangesMarkdown
      )
    }

  /**
   * Checks run in order and any failure hides the card: the feature flag must be on, the card must
   * not be dismissed, and the tier state must be Ready.
   */
  val announcementCardInformation: AnnouncementCardInformation?
    get() {
      if (!service<FeatureFlagsService>().isChatGemini3AnnouncementEnabled) return null
      val settings = AiPluginSettingsProvider.getInstance()
      if (settings.gemini3AnnouncementDismissed) return null

      val currentUserTier = (UserTierService.getInstance().currentState.value as? UserTierService.State.Ready) ?: return null
      // Example: tier id "standard-tier" on a channel whose type is "STABLE" gets null, while any
      // other tier id sees the card on every channel, including when it has no channel.
      val isStandardTier = currentUserTier.currentUserTier.id == "standard-tier"
      val isExperimental = currentUserTier.releaseChannel?.type == "EXPERIMENTAL"
      // Standard tier only sees the announcement on the experimental release channel.
      if (isStandardTier && !isExperimental) return null

      // The last lambda stores the dismissal in settings, so the next read of this property
      // returns null at the earlier check; the other lambda does nothing.
      return AnnouncementCardInformation(
        SmlIjBundle.message("aiplugin.announcement.gemini3.title"),
        SmlIjBundle.message("aiplugin.announcement.gemini3.markdown"),
        SmlIconsCompose.Logo,
        {},
        { settings.gemini3AnnouncementDismissed = true }
      )
    }


  val editorMenuText: String
    get() = SmlBundle.message("group.aiplugin.gemini.editor.group.text.gemini")

  val editorMenuIcon: Icon
    get() = SmlIcons.Logo

  val suggestCommitMessageIcon: Icon
    get() = ActionIcons.SuggestCommitMessage

  val statusBarMenuText: String
    get() = SmlIjBundle.message("aiplugin.gemini.statusbar.group.text.gemini")

  val statusBarMenuIconActive: Icon
    get() = StatusBarIcons.Active

  val statusBarMenuIconInActive: Icon
    get() = StatusBarIcons.Inactive

  val statusBarMenuIconOffline: Icon
    get() = StatusBarIcons.Offline

  val statusBarMenuIconIgnored: Icon
    get() = StatusBarIcons.Ignored

  override val settingsMenuText: String
    get() = SmlBundle.message("sml.studiobot.settings.title.gemini")

  val quickfixText: String
    get() = SmlBundle.message("sml.aiplugin.fix.error.editor.action.text")

  val diffKeepChange: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.keepChange")

  val diffKeepAll: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.keepAll")

  val diffRevertChange: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.revertChange")

  val diffRevertAll: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.revertAll")

  val diffInEditorKeep: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.keep")

  val diffInEditorRevert: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.revert")

  val diffInEditorKeepToolbarDescription: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.keep.description")

  val diffInEditorRevertToolbarDescription: String
    get() = SmlIjBundle.message("aiplugin.timeline.changesDrawer.inEditor.revert.description")

  /**
   * The setter is private, so other classes can only read this message.
   */
  override var bringYourOwnKeyMessage: BringYourOwnKeyMessage? = null
    private set

  /**
   * Returns null unless the flag is on and the parsed version starts with "3". Example:
   * "gemini-3.0-flash-001" parses to "3.0-flash", giving two newlines and then "gemini-3.0-flash
   * was used in this response"; "gemini-2.5-pro" gives null.
   */
  fun getModelIdFooter(modelId: String): String? {
    if (!service<FeatureFlagsService>().isChatGemini3AnnouncementEnabled) return null
    val modelVersion = getModelVersion(modelId)
    // The prefix test is textual, so a parsed major version such as "30" would also pass.
    return if (modelVersion?.startsWith("3") == true) {
      "\n\ngemini-$modelVersion was used in this response"
    } else {
      null
    }
  }

  @VisibleForTesting
  fun getModelVersion(modelConfigId: String?): String? {
    // A null id yields null, as does any id without the expected pattern.
    if (modelConfigId == null) return null

    // find rather than a full match lets the pattern sit anywhere in the id, and case is ignored.
    // Either a dot or a dash may separate major and minor, and anything after the letter type is
    // dropped: "Gemini-3-0-Pro-preview" gives "3-0"→"3.0-Pro". An id such as "gemini-2.5" with no
    // letter segment does not match.
    val regex = """gemini-([0-9]+)[.-]([0-9]+)-([a-zA-Z]+)-?.*""".toRegex(RegexOption.IGNORE_CASE)
    val match = regex.find(modelConfigId) ?: return null

    // Builds "major.minor-type" (like "3.0-flash")
    val (major, minor, type) = match.destructured
    return "$major.$minor-$type"
  }

  companion object {
    /**
     * Compile-time constant on the companion, so other code can use it without an instance.
     */
    const val IGNORE_NEXT_EDIT_PREDICTIONS = "ignore.next.edit.predictions"
  }
}
