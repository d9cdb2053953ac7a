/*
 * Onboarding UI, built with Jewel components, for choosing a Google Cloud project and for reacting
 * when the user's account tier blocks access. The first composable is a full page: a logo above a
 * boxed prompt. Each of the others emits its pieces straight into the caller's layout, with no
 * container of its own. Messages are rendered as markdown, and a learn-more link is appended only
 * when both the link text and the URL are non-blank. Link clicks go to BrowserUtil.browse, except
 * in one subtext where any link starts project selection. No composable holds state; the caller
 * supplies every value and callback.
 */
package com.google.tools.intellij.aiplugin.onboarding.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.onboarding.OnboardingBox
import com.google.tools.intellij.aiplugin.SmlIjBundle
import com.intellij.ide.BrowserUtil

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.markdown.Markdown
import org.jetbrains.jewel.markdown.extensions.markdownStyling
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

/**
 * Prompts the user to select a Google Cloud Project.
 * If a project is already selected, it's displayed here.
 *
 * @param selectedGcpProjectName If a project is already selected, this is its name.
 * @param onSelectProjectClick Callback to initiate the action of selecting a GCP project.
 * @param modifier Modifier to be applied to the layout.
 */
@Composable
fun GcpProjectComposeOnboardingPage(
  selectedGcpProjectName: String?,
  modifier: Modifier = Modifier,
  onSelectProjectClick: () -> Unit,
) {
  // The outer Box fills the width with 40dp of padding. The inner Column is pinned to the top
  // centre and kept between 300dp and 500dp wide.
  Box(
    modifier = modifier
      .fillMaxWidth()
      .padding(40.dp)
  ) {
    Column(modifier = Modifier
      .widthIn(min = 300.dp, max = 500.dp)
      .align(Alignment.TopCenter)
    ) {
      GeminiOnboardingLogo(Modifier.align(Alignment.CenterHorizontally))
      Spacer(Modifier.height(20.dp))
      OnboardingBox(
        modifier = Modifier
          .align(Alignment.CenterHorizontally)
          .widthIn(min = 300.dp, max = 500.dp)
      ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
          Markdown(SmlIjBundle.message("aiplugin.onboarding.gcpProject.introBlurb.markdown"))
          Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
              modifier = Modifier.testTag("GcpProjectComposeOnboardingPage.SelectProjectButton"),
              onClick = onSelectProjectClick
            ) {
              Text(SmlIjBundle.message("aipligin.onboarding.common.selectProjectButton.text"))
            }
            // The Spacer reserves a gap of at least 8dp between the button and the project name.
            Spacer(Modifier.widthIn(min = 8.dp))
            // The name is shown only when it is non-null; an empty string still renders an empty
            // Text.
            if (selectedGcpProjectName != null) {
              Text(selectedGcpProjectName)
            }
          }
        }
      }
    }
  }
}

/**
 * Emits three pieces in order: the intro markdown, a row with the select button, and an optional
 * footer.
 */
@Composable
fun SelectProjectPromptContent(
  message: String,
  footerNote: String?,
  selectedGcpProjectName: String?,
  onSelectProjectClick: () -> Unit,
  learnMoreLinkText: String? = null,
  learnMoreUrl: String? = null,
) {

  // Both link parts must be non-blank, or the message is used unchanged. For example, message
  // "Pick one.", link text "Docs" and URL U give "Pick one. [Docs](U)".
  val introTextMarkdown = if (!learnMoreLinkText.isNullOrBlank() && !learnMoreUrl.isNullOrBlank()) {
    "$message [$learnMoreLinkText]($learnMoreUrl)"
  } else {
    message
  }

  Markdown(
    markdown = introTextMarkdown,
    modifier = Modifier.testTag("SelectProjectPromptContent.Intro"),
    selectable = false,
    onUrlClick = { url -> BrowserUtil.browse(url) },
    markdownStyling = JewelTheme.markdownStyling,
  )

  Row(verticalAlignment = Alignment.CenterVertically) {
    OutlinedButton(
      modifier = Modifier.testTag("SelectProjectPromptContent.SelectProjectButton"),
      onClick = onSelectProjectClick
    ) {
      Text(SmlIjBundle.message("aipligin.onboarding.common.selectProjectButton.text"))
    }
    Spacer(Modifier.widthIn(min = 8.dp))
    if (selectedGcpProjectName != null) {
      Text(selectedGcpProjectName)
    }
  }

  // The footer is skipped when it is null or blank. Its links open in the browser.
  if (!footerNote.isNullOrBlank()) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Markdown(
        markdown = footerNote,
        modifier = Modifier.testTag("SelectProjectPromptContent.Footer"),
        onUrlClick = { url -> BrowserUtil.browse(url) },
        markdownStyling = JewelTheme.markdownStyling,
      )
    }
  }
}


/**
 * Emits the blocked reason, an action button, and then a bundle subtext whose links lead back to
 * project selection.
 */
@Composable
fun SwitchGcpAccountPromptContent(
  tierBlockedReason: String,
  actionButtonText: String,
  onSelectProjectClick: () -> Unit,
  onActionButtonClick: () -> Unit,
  learnMoreLinkText: String? = null,
  learnMoreUrl: String? = null
) {

  val mainReasonTextMarkdown = if (!learnMoreLinkText.isNullOrBlank() && !learnMoreUrl.isNullOrBlank()) {
    "$tierBlockedReason [$learnMoreLinkText]($learnMoreUrl)"
  } else {
    tierBlockedReason
  }

  Markdown(
    markdown = mainReasonTextMarkdown,
    modifier = Modifier.testTag("SwitchGcpAccountPromptContent.Intro"),
    selectable = false,
    onUrlClick = { url -> BrowserUtil.browse(url) },
    markdownStyling = JewelTheme.markdownStyling,
  )

  // This modifier sets only a minimum width and adds no height. Any vertical gap depends on the
  // caller's layout.
  Spacer(Modifier.widthIn(min = 8.dp))

  OutlinedButton(
    modifier = Modifier.testTag("chat.onboarding.authentication.authButton"),
    onClick = onActionButtonClick
  ) {
    Text(actionButtonText)
  }

  Row(verticalAlignment = Alignment.CenterVertically) {
    val selectProjectSubtextMarkdown = SmlIjBundle.message("aipligin.onboarding.gcpProject.intro.selectProject.subtext.markdown")
    // Any link in the subtext starts project selection instead of opening a page.
    Markdown(
      selectProjectSubtextMarkdown,
      onUrlClick = { onSelectProjectClick() },
      modifier = Modifier.testTag("SwitchGcpAccountPromptContent.Footer"),
      markdownStyling = JewelTheme.markdownStyling,
    )
  }
}

/**
 * Shows only the message and an optional learn-more link, with no buttons.
 */
@Composable
fun AccessRestrictedContent(
  message: String,
  learnMoreLinkText: String? = null,
  learnMoreUrl: String? = null,
) {
  val restrictedAccessMarkdown = if (!learnMoreLinkText.isNullOrBlank() && !learnMoreUrl.isNullOrBlank()) {
    "$message [$learnMoreLinkText]($learnMoreUrl)"
  } else {
    message
  }
  Markdown(
    markdown = restrictedAccessMarkdown,
    modifier = Modifier.testTag("AccessRestrictedContent.Message"),
    selectable = false,
    onUrlClick = { url -> BrowserUtil.browse(url) },
    markdownStyling = JewelTheme.markdownStyling,
  )
}

/**
 * The intro and the footer are cut from tierBlockedReason by exact, case-sensitive searches for
 * the first occurrence of each phrase.
 */
@Composable
fun AccountValidationPromptContent(
  tierBlockedReason: String,
  actionButtonText: String,
  onActionButtonClick: () -> Unit,
  onSignOutClick: () -> Unit,
  learnMoreLinkText: String? = null,
  learnMoreUrl: String? = null,
) {
  // The reason is split into an introductory sentence and a footer that starts at "Learn more",
  // where the raw URL following "Learn more" is turned into the link target.
  val verifyIndex = tierBlockedReason.indexOf("verify your account")
  val learnMoreIndex = tierBlockedReason.indexOf("Learn more")

  val introductoryMarkdown: String
  val footerMarkdown: String?

  if (verifyIndex != -1) {
    // Keep the text up to and including "verify your account"
    introductoryMarkdown = tierBlockedReason.substring(0, verifyIndex + 19) + "."
  } else {
    // This is the fallback when "verify your account" is absent. The 19 and 18 added to the
    // indexes are the lengths of the matched phrases, so each phrase is kept whole before the
    // added period.
    val defaultFooterStartIndex = tierBlockedReason.indexOf("Gemini Code Assist")
    if (defaultFooterStartIndex != -1) {
      // Keep the text up to and including "Gemini Code Assist"
      introductoryMarkdown = tierBlockedReason.substring(0, defaultFooterStartIndex + 18) + "."
    } else {
      // Treat the entire tierBlockedReason as introductory
      introductoryMarkdown = tierBlockedReason
    }
  }

  // The 10 skips the length of "Learn more", so the URL is searched only after that phrase. The
  // regex takes the first http or https run up to whitespace and drops a trailing punctuation mark
  // or bracket. When nothing matches, learnMoreUrl is used, and failing that an empty string.
  if (learnMoreIndex != -1) {
    val afterLearnMore = tierBlockedReason.substring(learnMoreIndex + 10)
    val urlRegex = Regex("(https?://[^\\s]*[^\\s.,;:!?)\\]])")
    val url = urlRegex.find(afterLearnMore)?.value ?: learnMoreUrl ?: ""
    var footerText = tierBlockedReason.substring(learnMoreIndex)
    if (url.isNotEmpty()) {
      // Every copy of the URL is removed from the footer so that the raw address does not appear
      // next to the link.
      footerText = footerText.replace(url, "")
    }
    // For the tail "Learn more U." where U is the matched URL, removing U leaves "Learn more ."
    // and the link step gives "[Learn more](U) .". When no URL is found at all, the result is
    // "[Learn more]()".
    footerMarkdown = footerText.replaceFirst("Learn more", "[Learn more]($url)").trim()
  } else {
    // No "Learn more" in the reason: rely on the general learnMore params for any link.
    footerMarkdown = if (!learnMoreLinkText.isNullOrBlank() && !learnMoreUrl.isNullOrBlank()) {
      "[$learnMoreLinkText]($learnMoreUrl)"
    } else {
      // A null footer means no footer block is drawn below.
      null
    }
  }

  Markdown(
    markdown = introductoryMarkdown,
    modifier = Modifier.testTag("AccountValidationPromptContent.Intro"),
    selectable = false,
    onUrlClick = { url -> BrowserUtil.browse(url) },
    markdownStyling = JewelTheme.markdownStyling,
  )
  Spacer(Modifier.widthIn(min = 8.dp))
  OutlinedButton(
    onClick = onActionButtonClick,
    modifier = Modifier.testTag("AccountValidationPromptContent.ValidateButton"),
  ) {
    Text(actionButtonText)
  }

  // The spacing and the footer appear only when the footer text is non-blank.
  if (!footerMarkdown.isNullOrBlank()) {
    Spacer(Modifier.height(10.dp))
    Markdown(
      markdown = footerMarkdown,
      modifier = Modifier.testTag("AccountValidationPromptContent.Footer"),
      selectable = false,
      onUrlClick = { url -> BrowserUtil.browse(url) },
      markdownStyling = JewelTheme.markdownStyling,
    )
  }
  // The sign-out button is always rendered last, whatever the parsing above found.
  Spacer(Modifier.height(10.dp))
  OutlinedButton(
    onClick = onSignOutClick,
    modifier = Modifier.testTag("AccountValidationPromptContent.SignOutButton"),
  ) {
    Text(SmlIjBundle.message("aipligin.onboarding.common.signOutButton.text"))
  }
}
