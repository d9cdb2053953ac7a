/*
 * Builds the Context Awareness section of the settings page: a choice between sharing project
 * context and using chat only, with checkboxes nested under the sharing option. Each control is
 * bound to the app-wide ContextSharingMode or to the per-project ProjectContextSharing through
 * getter/setter pairs, so values are read on reset and written on apply. Observable boolean
 * properties created at construction pass state between controls, so choosing a radio button
 * enables or disables the nested checkboxes at once. setupUi must run before showUi or hideUi,
 * because those touch lateinit rows that setupUi assigns.
 */
package com.android.studio.ml.settings

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.android.tools.idea.flags.StudioFlags
import com.intellij.icons.AllIcons
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.ui.IdeUICustomization
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.ButtonsGroup
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected

class ContextAwarenessConfigurableComponent(val project: Project) :
    ConfigurableContributor.SectionConfigurableContributorComponent {
  private val logger = Logger.getInstance(ContextAwarenessConfigurableComponent::class.java)
  /**
   * Starts true only for AskPerProject or AlwaysShare; NeverShare and Unknown start it false. The
   * radio buttons' onChanged handlers update it before apply, so dependent checkboxes react right
   * away. It reads appSettings, which is a getter rather than a stored field, so declaring that
   * property further down is fine.
   */
  private val isContextSharingAvailable =
    AtomicBooleanProperty(
      appSettings.contextSharingMode != ContextSharingMode.NeverShare &&
        appSettings.contextSharingMode != ContextSharingMode.Unknown
    )
  /**
   * Read once at construction and may be null; a null state leaves onboardingCompleted false.
   */
  private val onboardingState: OnboardingState? =
    project.service<ActiveOnboardingProvider>().onboardingState.value
  private val onboardingCompleted =
    AtomicBooleanProperty(
      onboardingState?.currentState?.value == OnboardingState.State.ONBOARDED
    )
  private val isAuthorized = AtomicBooleanProperty(Authenticator.current().isAuthorized)
  /**
   * Read once at construction; the share radio's setter uses it to pick which sharing mode to
   * write.
   */
  private val isAskPerProject =
    AtomicBooleanProperty(appSettings.contextSharingMode == ContextSharingMode.AskPerProject)

  /**
   * Looked up on each access rather than cached.
   */
  private val appSettings: StudioBotAppSettings
    get() = service<StudioBotAppSettings>()

  private val projectSettings: StudioBotProjectSettings
    get() = project.service<StudioBotProjectSettings>()

  companion object {
    // Phrases handed to the settings search so that it can find this section.
    fun getSearchableOptions(): Collection<String> =
      listOf(
        "Context Awareness",
        "Use all Gemini features (recommended)",
        "Allow project context use to get full access to all Gemini features.",
        "Apply to all projects",
        "Use context from this project",
        "Use chat only, without project context",
        "Don't allow project context use and get limited access to Gemini features.",
      )
  }

  private lateinit var notOnboardedWarningRow: Row
  private lateinit var settingsButtonGroup: ButtonsGroup
  override val title = SmlBundle.message("sml.studiobot.settings.codeSharing.title")
  override val isCollapsible: Boolean = false

  /**
   * Shown only when opened from the Studio Bot settings page and the inherited check also passes.
   */
  override fun isVisible(invoker: ConfigurableContributor.Invoker): Boolean {
    return super.isVisible(invoker) &&
      (invoker == ConfigurableContributor.Invoker.STUDIO_BOT_SETTINGS)
  }

  override fun setupUi(builder: Panel) {
    // Shown while onboarding is not ONBOARDED. Nothing here changes onboardingCompleted, so the
    // visibility stays as computed at construction.
    notOnboardedWarningRow =
      builder.row { text(SmlBundle.message("sml.studiobot.settings.notOnboarded.info.html")) }
        .bottomGap(BottomGap.SMALL)
        .visibleIf(onboardingCompleted.not())

    settingsButtonGroup =
      builder.buttonsGroup {
        shareContextRadioButton(this)
        // Indented so the checkboxes sit under the sharing choice.
        indent { allowContextCheckboxes(this) }
        neverShareRadioButton(this)
      }
  }

  override fun showUi() {
    // Restores the onboarding-dependent visibility that hideUi replaced with a plain false.
    notOnboardedWarningRow.visibleIf(onboardingCompleted.not())
    settingsButtonGroup.visible(true)
  }

  override fun hideUi() {
    notOnboardedWarningRow.visible(false)
    settingsButtonGroup.visible(false)
  }

  private fun shareContextRadioButton(builder: Panel): Row {
    return builder
      .row {
        radioButton(
            SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.allowSharing.title.html")
          )
          .comment(
            SmlBundle.message(
              "sml.studiobot.settings.codeSharing.simplified.allowSharing.comment.html"
            )
          )
          .bindSelected(
            getter = {
              (appSettings.contextSharingMode == ContextSharingMode.AskPerProject ||
                appSettings.contextSharingMode == ContextSharingMode.AlwaysShare)
            },
            setter = { isSelected ->
              if (isSelected) {
                // Example: if the mode was AskPerProject when this component was built, selecting
                // this radio writes AskPerProject. If it was AlwaysShare, NeverShare or Unknown,
                // it writes AlwaysShare. Deselection writes nothing, because the never-share
                // radio's setter covers that case.
                val mode =
                  if (isAskPerProject.get()) ContextSharingMode.AskPerProject
                  else ContextSharingMode.AlwaysShare
                appSettings.contextSharingMode = mode
                logger.info("ContextSharingMode changed to $mode")
              }
            },
          )
          .onChanged { radioButton ->
            if (radioButton.isSelected) {
              // Only a selection sets it; the never-share radio clears it.
              isContextSharingAvailable.set(true)
            }
          }
      }
  }

  private fun allowContextCheckboxes(builder: Panel) {
    // Local to this group; it follows the "don't ask again" checkbox so that the project checkbox
    // can be disabled while that box is checked.
    val isAlwaysShareMode =
      AtomicBooleanProperty(appSettings.contextSharingMode == ContextSharingMode.AlwaysShare)
    // Assigned only after this row is built, since the project checkbox lives in the indented row
    // below. onChanged fires on later user clicks, by which time it is set.
    var contextFromProjectCheckbox: JBCheckBox? = null
    builder
      .row {
        // Holds the user's project choice while "don't ask again" forces the project checkbox on.
        var pendingContextFromProjectChecked: Boolean =
          projectSettings.projectContextSharing ==
            StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn

        // Checked maps to AlwaysShare and unchecked to AskPerProject; this box never writes
        // NeverShare.
        checkBox(
            SmlBundle.message(
              "sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.html"
            )
          )
          .bindSelected(
            getter = { appSettings.contextSharingMode == ContextSharingMode.AlwaysShare },
            setter = { isSelected ->
              appSettings.contextSharingMode =
                if (isSelected) ContextSharingMode.AlwaysShare
                else ContextSharingMode.AskPerProject
              logger.info("ContextSharingMode changed to ${appSettings.contextSharingMode}")
            },
          )
          .onChanged { dontAskAgainCheckbox ->
            isAlwaysShareMode.set(dontAskAgainCheckbox.isSelected)
            // While "don't ask again" is checked, the project checkbox is forced on and its
            // previous state is kept so it can be restored when unchecked.
            contextFromProjectCheckbox!!.isSelected =
              if (dontAskAgainCheckbox.isSelected) {
                pendingContextFromProjectChecked = contextFromProjectCheckbox!!.isSelected
                true
              } else {
                pendingContextFromProjectChecked
              }
          }
          .onReset {
            // After a reset the saved choice is reloaded from project settings, so a later uncheck
            // restores the stored value, not one from a discarded edit.
            pendingContextFromProjectChecked =
              projectSettings.projectContextSharing ==
                StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
          }
          .enabledIf(isContextSharingAvailable)
      }

    // Built after the row above so it appears beneath it; the returned handle feeds that row's
    // onChanged handler.
    builder.indent {
      contextFromProjectCheckbox = useContextFromThisProject(this, isAlwaysShareMode)
    }

    previewAttachmentPermission(builder)
  }

  private fun useContextFromThisProject(
    builder: Panel,
    isAlwaysShareMode: AtomicBooleanProperty,
  ): JBCheckBox {
    // Set inside the row lambda, which runs before the return, so the non-null assertion at the
    // end holds.
    var checkbox: JBCheckBox? = null
    builder.row {
      // Enabled only while sharing is available and "don't ask again" is unchecked. Checked writes
      // OptedIn and unchecked writes OptedOut, for this project only.
      checkbox =
        checkBox(
            SmlBundle.message(
              "sml.studiobot.settings.codeSharing.simplified.allowSharing.dontAskAgain.useForThisProject.html",
              project.name,
            )
          )
          .bindSelected(
            getter = {
              projectSettings.projectContextSharing ==
                StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
            },
            setter = { isSelected ->
              val newProjectContextSharing =
                if (isSelected) StudioBotProjectSettingsImpl.ProjectContextSharing.OptedIn
                else StudioBotProjectSettingsImpl.ProjectContextSharing.OptedOut
              projectSettings.projectContextSharing = newProjectContextSharing
              logger.info("ProjectContextSharing changed to $newProjectContextSharing")
            },
          )
          .enabledIf(isContextSharingAvailable.and(isAlwaysShareMode.not()))
          .component

      // The icon and tooltip mark the option as applying to the current project.
      icon(AllIcons.General.ProjectConfigurable).applyToComponent {
        toolTipText =
          IdeUICustomization.getInstance()
            .projectMessage("configurable.current.project.tooltip", emptyArray<Any>())
      }
    }
    return checkbox!!
  }

  private fun previewAttachmentPermission(builder: Panel) {
    builder
      .row {
        // Stored app-wide. The row is visible only if the preview-transform flag was on when the
        // UI was built, because the property wraps a single read of the flag.
        checkBox(SmlBundle.message("sml.studiobot.settings.previewAttachment.title"))
          .bindSelected(
            getter = { appSettings.isPreviewAttachmentEnabled },
            setter = {
              appSettings.isPreviewAttachmentEnabled = it
              logger.info("PreviewAttachmentEnabled changed to $it")
            },
          )
          .enabledIf(isContextSharingAvailable)
          .visibleIf(AtomicBooleanProperty(StudioFlags.COMPOSE_PREVIEW_TRANSFORM_UI_WITH_AI.get()))
      }
      .bottomGap(BottomGap.MEDIUM)
  }

  /**
   * Choosing this radio clears isContextSharingAvailable, which disables every nested checkbox;
   * deselection writes nothing here.
   */
  private fun neverShareRadioButton(builder: Panel): Row {
    return builder
      .row {
        radioButton(
            SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.title.html")
          )
          .comment(
            SmlBundle.message("sml.studiobot.settings.codeSharing.simplified.neverShare.comment.html")
          )
          .bindSelected(
            getter = { appSettings.contextSharingMode == ContextSharingMode.NeverShare },
            setter = { isSelected ->
              if (isSelected) {
                appSettings.contextSharingMode = ContextSharingMode.NeverShare
                logger.info("ContextSharingMode changed to NeverShare")
              }
            },
          )
          .onChanged { radioButton ->
            if (radioButton.isSelected) {
              isContextSharingAvailable.set(false)
            }
          }
      }
  }

  /**
   * Delegates to the inherited behavior with no extra work.
   */
  override fun update() {
    super.update()
  }
}
