/*
 * Builds the code-sharing settings section: three radio buttons that read and write the app-wide
 * ContextSharingMode, plus a per-project opt-in checkbox nested under the "ask per project"
 * option. The bound getters and setters are run by the settings framework when it resets or
 * applies the panel, while the onChanged handlers react at once to clicks and keep
 * isContextSharingEnabled in step with what is on screen. The whole group is enabled only when
 * onboarding is complete and the user is authorized.
 */
package com.android.studio.ml.settings

import com.android.studio.ml.ActiveOnboardingProvider
import com.android.studio.ml.Authenticator
import com.android.studio.ml.ConfigurableContributor
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.configuration.ContextSharingMode
import com.android.studio.ml.bot.configuration.StudioBotAppSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettings
import com.android.studio.ml.bot.configuration.StudioBotProjectSettingsImpl.ProjectContextSharing
import com.android.studio.ml.bot.configuration.isContextSharingEnabled
import com.android.studio.ml.bot.ui.onboarding.OnboardingState
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.and
import com.intellij.openapi.observable.util.not
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.selected

class ContextAwarenessConfigurableComponent(
  val project: Project
) : ConfigurableContributor.SectionConfigurableContributorComponent {

  private val appSettings =
    service<StudioBotAppSettings>()

  /**
   * Project settings used to enabled/disable project-selective context awareness.
   */
  private val projectSettings = project.service<StudioBotProjectSettings>()
  /**
   * Starts from the stored effective state for this project; after that, only the radio and
   * checkbox handlers below change it.
   */
  private val isContextSharingEnabled = AtomicBooleanProperty(appSettings.isContextSharingEnabled(project))
  private val onboardingState: OnboardingState = project.service<ActiveOnboardingProvider>().onboardingState.value
  /**
   * Read once when the component is built, so finishing onboarding while the panel is open does
   * not change it here.
   */
  private val onboardingCompleted = AtomicBooleanProperty(
    !onboardingState.shouldShowOnboarding.value
  )
  /**
   * Also read once from the current authenticator, so the group's enabled state reflects
   * authorization only as it was when the panel was built.
   */
  private val isAuthorized = AtomicBooleanProperty(Authenticator.current().isAuthorized)
  override val title: String = SmlBundle.message("sml.studiobot.settings.codeSharing.title")
  override var isCollapsible = false
    private set

  override fun setupUi(builder: Panel): Unit = with(builder) {
    row {
      text(SmlBundle.message("sml.studiobot.settings.notOnboarded.info.html"))
    }.bottomGap(BottomGap.SMALL)
      .visibleIf(onboardingCompleted.not())
    // Both flags must be true for the buttons group to be enabled; otherwise every option is shown
    // greyed out.
    val areSettingsAvailable = onboardingCompleted.and(isAuthorized)
    // Holds the checkbox's latest UI value rather than the saved one, so reselecting "ask per
    // project" uses an unapplied checkbox edit.
    var projectContextSharing = projectSettings.getProjectContextSharing()
    buttonsGroup {
      row {
        radioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.alwaysShare.title.html"))
          .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.alwaysShare.comment.html"))
          .bindSelected(
            getter = {
              service<StudioBotAppSettings>().getContextSharingMode() == ContextSharingMode.AlwaysShare
            },
            setter = {
              service<StudioBotAppSettings>().setContextSharingMode(ContextSharingMode.AlwaysShare)
            }
          )
          .onChanged { b -> if (b.isSelected) {
            isContextSharingEnabled.set(true)
          } }
      }.bottomGap(BottomGap.SMALL)
      // Assigned in the next row, which must come before the indented block because enabledIf
      // there reads this cell.
      lateinit var askPerProject: Cell<JBRadioButton>
      row {
        askPerProject = radioButton(SmlBundle
          .message("sml.studiobot.settings.codeSharing.askForEveryProject.title.html"))
          .bindSelected(
            getter = {
              service<StudioBotAppSettings>().getContextSharingMode() == ContextSharingMode.AskPerProject
            },
            setter = {
              service<StudioBotAppSettings>().setContextSharingMode(ContextSharingMode.AskPerProject)
            })
          .onChanged {
          if (it.isSelected) {
            // Example: checkbox checked (OptedIn), user picks "always share", then "ask per
            // project" again; the flag becomes true from this variable.
            isContextSharingEnabled.set(projectContextSharing == ProjectContextSharing.OptedIn)

          }
        }
      }
      // The checkbox can be changed only while "ask per project" is the selected radio button.
      indent {
        row {
          checkBox(SmlBundle
            .message("sml.studiobot.settings.codeSharing.askForEveryProject.useForThisProject.html",
                     project.name))
            .bindSelected(
              getter = {
                projectSettings.getProjectContextSharing() == ProjectContextSharing.OptedIn
              },
              setter = { v ->
                projectSettings.setProjectContextSharing(if (v) ProjectContextSharing.OptedIn else ProjectContextSharing.OptedOut)
              })
            .onChanged {
              isContextSharingEnabled.set(it.isSelected)
              // Keeps the local copy current so a later switch back to "ask per project" restores
              // the right flag.
              projectContextSharing = if (it.isSelected) ProjectContextSharing.OptedIn else ProjectContextSharing.OptedOut
            }
        }.bottomGap(BottomGap.SMALL)
      }.enabledIf(askPerProject.selected)
      // Selecting this option always sets the flag to false, whatever the project opt-in is.
      row {
        radioButton(SmlBundle.message("sml.studiobot.settings.codeSharing.neverShare.title.html"))
          .comment(SmlBundle.message("sml.studiobot.settings.codeSharing.neverShare.comment.html"))
          .bindSelected(
            getter = {
              service<StudioBotAppSettings>().getContextSharingMode() == ContextSharingMode.NeverShare
            },
            setter = {
              service<StudioBotAppSettings>().setContextSharingMode(ContextSharingMode.NeverShare)
            }
          )
          .onChanged { if (it.isSelected) isContextSharingEnabled.set(false) }
      }
    }.enabledIf(areSettingsAvailable)
  }
}
