/*
 * Renders the wizard's configure-project step as a Compose form driven by a
 * ConfigureProjectViewModel. The name, package and location fields edit the view model's text
 * states directly, so typing needs no callbacks. The minimum SDK dropdown and, for mobile, the API
 * compatibility panel both pass choices to updateSelectedMinSdk. ApiCompatibilityInfo loads
 * distribution statistics asynchronously and reports how many devices the chosen API level
 * reaches. The view model's validation message, if any, is shown last: a warning with an icon, or
 * an error as colored text.
 */
package com.android.tools.idea.npw.templateengine.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.android.ide.common.sdk.LoadStatus
import com.android.tools.adtui.device.FormFactor
import com.android.tools.idea.npw.templateengine.WizardConstants
import com.android.tools.idea.npw.templateengine.viewmodel.ConfigureProjectViewModel
import com.android.tools.idea.npw.templateengine.viewmodel.ValidationMessage
import com.android.tools.idea.stats.DistributionService
import com.android.tools.idea.ui.ChooseApiLevelDialog
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import org.jetbrains.android.util.AndroidBundle
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * A step representing UX to configure the Template Engine project.
 */
@Composable
fun TemplateEngineConfigureProjectStep(viewModel: ConfigureProjectViewModel) {
  Column(modifier = Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 30.dp)) {
    // Each header line and its spacer are skipped when the text is empty, so a template without a
    // name or description adds no blank rows.
    if (viewModel.templateName.isNotEmpty()) {
      Text(text = viewModel.templateName, fontWeight = FontWeight.Bold)
      Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
    }
    if (viewModel.templateDescription.isNotEmpty()) {
      Text(text = viewModel.templateDescription)
      Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
    }
    // This spacer always renders, so there is a gap above the first field even when both header
    // lines are skipped.
    Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = "Name",
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.labelColumnWidth),
      )
      // The field edits viewModel.nameState in place, so the view model sees every keystroke
      // without an onValueChange handler.
      TextField(
        state = viewModel.nameState,
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.valueColumnWidth),
      )
    }
    Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = "Package name",
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.labelColumnWidth),
      )
      TextField(
        state = viewModel.packageNameState,
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.valueColumnWidth),
      )
    }
    Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = "Save location",
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.labelColumnWidth),
      )
      TextField(
        state = viewModel.locationState,
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.valueColumnWidth),
        trailingIcon = {
          Icon(
            key = AllIconsKeys.Nodes.Folder,
            contentDescription = "Browse...",
            modifier = Modifier
              .clickable {
                // A single-folder descriptor allows the user to pick only one directory, not a
                // file.
                val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
                // Path.of throws on text the file system cannot parse; catching it yields null,
                // and the chooser then opens with no preselected folder.
                val initialPath =
                  try {
                    Path.of(viewModel.locationState.text.toString())
                  } catch (e: Exception) {
                    null
                  }
                // Start the chooser at the nearest existing ancestor of the typed location.
                val existingPath = generateSequence(initialPath) { it.parent }.firstOrNull { Files.exists(it) }
                // A null initialPath gives an empty sequence, so existingPath is null. For
                // example, if "/work/apps/new" is typed and only "/work" exists, the chooser
                // starts at "/work".
                val defaultFile =
                  existingPath?.let { LocalFileSystem.getInstance().findFileByNioFile(it) }
                // The parent component is null. A null result means the user cancelled the
                // chooser.
                val selected = FileChooser.chooseFile(
                  descriptor,
                  null,
                  defaultFile,
                )
                // A cancelled chooser leaves the typed location unchanged. A chosen folder
                // replaces the whole text and moves the cursor to its end.
                selected?.let { viewModel.locationState.setTextAndPlaceCursorAtEnd(it.path) }
              }
              .padding(start = 8.dp),
            iconClass = AllIconsKeys::class.java,
          )
        }
      )
    }
    Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = "Minimum SDK",
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.labelColumnWidth),
      )
      // Each entry of availableMinSdks becomes a menu item, and the item equal to selectedMinSdk
      // is shown as selected.
      Dropdown(
        modifier = Modifier.width(WizardConstants.ConfigureStepConstants.valueColumnWidth),
        menuContent = {
          viewModel.availableMinSdks.forEach { sdk ->
            this.selectableItem(selected = sdk == viewModel.selectedMinSdk,
              onClick = { viewModel.updateSelectedMinSdk(sdk) }) {
              Text(sdk.label)
            }
          }
        },
      ) {
        // The closed dropdown shows only the label of the current selection.
        Text(viewModel.selectedMinSdk.label)
      }
    }
    Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))

    // Distribution statistics are shown only for phone-and-tablet projects. Other form factors see
    // just the dropdown.
    if (viewModel.formFactor == FormFactor.MOBILE) {
      ApiCompatibilityInfo(
        minApiLevel = viewModel.selectedMinSdk.minApiLevel,
        onApiLevelSelected = { viewModel.updateSelectedMinSdk(it) },
      )
    }

    // A null validationMessage renders nothing, so a valid form has no message row.
    viewModel.validationMessage?.let { message ->
      when (message) {
        is ValidationMessage.Warning -> {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
              iconClass = AllIconsKeys::class.java,
              key = AllIconsKeys.General.Warning,
              contentDescription = "Warning",
              modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(message.message, color = JewelTheme.globalColors.text.warning)
          }
        }
        is ValidationMessage.Error -> {
          Text(message.message, color = JewelTheme.globalColors.text.error)
        }
      }
    }
  }
}

/**
 * Shows how much of the device population supports minApiLevel, plus a link to a dialog that can
 * change it. onApiLevelSelected is called only when that dialog is confirmed.
 */
@Composable
private fun ApiCompatibilityInfo(
  minApiLevel: Int,
  onApiLevelSelected: (Int) -> Unit,
) {
  // The initial state is LOADING with the distributions already held by the service. The producer
  // starts one refresh; its success and failure callbacks each post a new state to the UI thread.
  // They use ModalityState.any so the update also runs while a modal wizard dialog is open. Both
  // callbacks re-read getDistributions, so a failed refresh keeps whatever data was cached.
  val loadState = produceState(DistributionLoadState(LoadStatus.LOADING, DistributionService.getInstance().getDistributions())) {
    DistributionService.getInstance().refresh({
                                                ApplicationManager.getApplication().invokeLater({
                                                                                                  value = DistributionLoadState(LoadStatus.LOADED, DistributionService.getInstance().getDistributions())
                                                                                                }, ModalityState.any())
                                              },
                                              {
                                                ApplicationManager.getApplication().invokeLater({
                                                                                                  value = DistributionLoadState(LoadStatus.FAILED, DistributionService.getInstance().getDistributions())
                                                                                                }, ModalityState.any())
                                              },
      false
                                              )
  }

  // The status banner appears only while loading or after a failure. Once the data is LOADED it
  // disappears along with its spacer.
  if (loadState.value.status != LoadStatus.LOADED) {
    Row(
      modifier = Modifier.padding(start = WizardConstants.ConfigureStepConstants.labelColumnWidth),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Only LOADING shows the spinner. FAILED shows a plain text notice instead.
      if (loadState.value.status == LoadStatus.LOADING) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(
          text = AndroidBundle.message("android.wizard.module.help.refreshing"),
          color = JewelTheme.globalColors.text.info,
        )
      } else if (loadState.value.status == LoadStatus.FAILED) {
        Text(
          text = AndroidBundle.message("android.wizard.project.loading.stats.fail"),
          color = JewelTheme.globalColors.text.info,
        )
      }
    }
    Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
  }

  // The supported fraction is scaled to a percentage. A negative result is treated as "no data"
  // below.
  val percentage = DistributionService.getSupportedDistributionForApiLevel(minApiLevel, loadState.value.distributions) * 100.0

  // Example: 0.953 becomes 95.3 and is formatted with "%.3g%%" as "95.3%". 0.0567 becomes 5.67 and
  // "%.2g%%" gives "5.7%". 0.004 becomes 0.4 and gets the less-than-one message. Locale.US keeps
  // the decimal point a dot whatever the system locale is.
  val distributionMessage = when {
    percentage < 0 -> ""
    percentage < 1 -> AndroidBundle.message("android.wizard.project.help.api.distribution.less.than.one")
    else -> {
      val formatter = if (percentage >= 10) "%.3g%%" else "%.2g%%"
      val friendlyPercentage = String.format(Locale.US, formatter, percentage)
      AndroidBundle.message("android.wizard.project.help.api.distribution.approximate", friendlyPercentage)
    }
  }

  Row(
    modifier = Modifier.padding(start = WizardConstants.ConfigureStepConstants.labelColumnWidth),
    verticalAlignment = Alignment.Top,
  ) {
    // The information icon and its spacer appear only when there is a message. With no data, the
    // link starts flush at the label column.
    if (distributionMessage.isNotEmpty()) {
      Icon(
        AllIconsKeys.General.BalloonInformation,
        contentDescription = "Information",
        modifier = Modifier
          .size(16.dp)
          .padding(top = 2.dp),
      )
      Spacer(Modifier.width(8.dp))
    }

    Column {
      if (distributionMessage.isNotEmpty()) {
        Text(distributionMessage)
        Spacer(Modifier.height(4.dp))
      }

      // The dialog opens at the current minApiLevel. showAndGet returns true only when the user
      // confirms, so a cancelled dialog changes nothing.
      Link(
        AndroidBundle.message("android.wizard.module.help.choose"),
        onClick = {
          val dialog = ChooseApiLevelDialog(null, minApiLevel)
          if (dialog.showAndGet()) {
            onApiLevelSelected(dialog.getSelectedApiLevel())
          }
        }
      )
    }
  }

  // A trailing gap separates the panel from the validation message below it.
  Spacer(modifier = Modifier.height(WizardConstants.ConfigureStepConstants.rowSpace))
}
