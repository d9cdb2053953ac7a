/*
 * Renders a dependency-update tool call in the chat timeline from the state flow of a
 * DependencyUpdater. While the updater initializes it shows a spinner; when upgrades are offered
 * it shows checkboxes for each library group, an optional version-catalog migration checkbox and
 * accept/decline buttons; once finished it shows the chosen versions or an error banner. User
 * choices go back through updater methods, and every checkbox reads its checked value from the
 * emitted state, so a toggle only shows on screen after the updater emits a new state. A separate
 * function joins chosen upgrades into a text tool result.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdater
import com.android.studio.ml.bot.agents.tools.dependency.DependencyUpdaterState
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade.GroupUpgrade
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade.IndividualUpgrade
import com.android.studio.ml.bot.ui.compose.components.CollapsibleContent
import com.android.tools.adtui.compose.InfoText
import icons.SmlIconsCompose
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.ActionButton
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.ErrorInlineBanner
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.InformationInlineBanner
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun DependencyUpdateToolCall(
  updater: DependencyUpdater,
  modifier: Modifier = Modifier,
) {
  // Binds each UI callback to the matching updater method, so the private overload and its
  // children work only with lambdas and never call the updater directly.
  DependencyUpdateToolCall(
    updater = updater,
    onSelectLibraryGroup = { libraryGroup, isSelected ->
      updater.onLibraryGroupSelected(libraryGroup, isSelected)
    },
    onClickMigrateToCatalogs = { isSelected -> updater.onMigrateToCatalogsSelected(isSelected) },
    onAcceptOrDecline = { accepted -> updater.onAcceptOrDecline(accepted) },
    modifier = modifier,
  )
}

@Composable
private fun DependencyUpdateToolCall(
  updater: DependencyUpdater,
  onSelectLibraryGroup: (GroupUpgrade, Boolean) -> Unit,
  onClickMigrateToCatalogs: (Boolean) -> Unit,
  onAcceptOrDecline: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
) {
  // Recomposes this call whenever the updater emits a new state, which is how a finished upgrade
  // replaces the selection list.
  val state by updater.state.collectAsState()
  val enabled = MutableStateFlow(true)
  // States not matched below render nothing.
  when (val current = state) {
    DependencyUpdaterState.Initializing -> {
      Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        CircularProgressIndicator()
        Spacer(modifier = Modifier.width(4.dp))
        InfoText(SmlBundle.message("sml.studiobot.timeline.loading.text"))
      }
    }
    is DependencyUpdaterState.UpgradeResult -> {
      DependenciesUpgradeResult(result = current, modifier = modifier)
    }
    is DependencyUpdaterState.OfferedUpgrades -> {
      // The same flag is passed to the catalog checkbox, every group checkbox and both buttons, so
      // they are enabled or disabled together.
      val isEnabled by enabled.collectAsState()
      DependencySelectionTool(
        libraryUpgrades = current,
        enabled = isEnabled,
        onGroupCheckedChange = onSelectLibraryGroup,
        onMigrateToCatalogCheckedChange = onClickMigrateToCatalogs,
        onAcceptOrDecline = { onAcceptOrDecline(it) },
        modifier = modifier,
      )
    }
    else -> Unit
  }
}

@Composable
private fun DependenciesUpgradeResult(
  result: DependencyUpdaterState.UpgradeResult,
  modifier: Modifier = Modifier,
) {
  when (result) {
    is DependencyUpdaterState.UpgradeResult.Upgraded -> {
      // An Upgraded result with no entries shows an info banner instead of an empty list.
      if (result.artifactsToVersionList.isEmpty()) {
        InformationInlineBanner(
          SmlBundle.message("sml.studiobot.timeline.agent.tool.dependencyUpdate.result.noneToUpgrade"),
          modifier = modifier,
        )
      } else {
        Column(modifier = modifier) {
          Text(SmlBundle.message("sml.studiobot.timeline.agent.tool.dependencyUpdate.result.chosenDependencies"))
          // Each entry destructures into artifact and version, so an artifact "a:b" with version
          // "2.0" renders as a bold "a:b" followed by " 2.0".
          for ((artifact, version) in result.artifactsToVersionList) {
            Text(
              buildAnnotatedString {
                withStyle(style = SpanStyle(fontWeight = FontWeight.SemiBold)) { append(artifact) }
                append(" ")
                append(version)
              },
              modifier = Modifier.padding(start = 8.dp),
            )
          }
        }
      }
    }
    is DependencyUpdaterState.UpgradeResult.Error -> {
      // The error message from the result is shown as it is.
      ErrorInlineBanner(result.message, modifier = modifier)
    }
    else -> Unit
  }
}

@Composable
private fun DependencySelectionTool(
  libraryUpgrades: DependencyUpdaterState.OfferedUpgrades,
  enabled: Boolean,
  onGroupCheckedChange: (GroupUpgrade, Boolean) -> Unit,
  onMigrateToCatalogCheckedChange: (Boolean) -> Unit,
  onAcceptOrDecline: (Boolean) -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
    TopText()

    // Version catalog checkbox section
    if (libraryUpgrades.canMigrateToCatalog) {
      CheckboxRow(
        text = "Migrate to Gradle version catalog (recommended)",
        checked = libraryUpgrades.migrateToCatalogSelected,
        onCheckedChange = onMigrateToCatalogCheckedChange,
        enabled = enabled,
      )
    }

    // Group checkboxes
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // Each lambda captures its own group, so the caller learns which group changed as well as
      // the new value.
      for (libraryGroup in libraryUpgrades.upgrades) {
        LibraryGroupCheckbox(
          libraryGroup = libraryGroup,
          onCheckedChange = { isSelected -> onGroupCheckedChange(libraryGroup, isSelected) },
          enabled = enabled,
        )
      }
    }

    // Accept/decline buttons
    AcceptDeclineButtons(
      onAccept = { onAcceptOrDecline(true) },
      onDecline = { onAcceptOrDecline(false) },
      isEnabled = enabled,
    )
  }
}

@Composable
private fun LibraryGroupCheckbox(
  libraryGroup: GroupUpgrade,
  onCheckedChange: (Boolean) -> Unit,
  enabled: Boolean,
  modifier: Modifier = Modifier,
) {
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
    val selected = libraryGroup.isSelected
    Checkbox(
      modifier = Modifier.alignByBaseline(),
      checked = selected,
      onCheckedChange = { onCheckedChange(!libraryGroup.isSelected) },
      enabled = enabled,
    )
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
      // Aligns the group's text with the checkbox of the enclosing row
      with(this@Row) { LibraryText(libraryGroup, modifier = Modifier.alignByBaseline()) }
      // BOM groups put their included libraries behind a collapsible toggle; other groups list
      // every included upgrade inline.
      if (libraryGroup.isBom) {
        IncludedBomLibraries(libraries = libraryGroup.includedUpgrades)
      } else {
        for (library in libraryGroup.includedUpgrades) {
          LibraryText(libraryUpgrade = library)
        }
      }
    }
  }
}

@Composable
private fun IncludedBomLibraries(
  libraries: List<IndividualUpgrade>,
  modifier: Modifier = Modifier,
) {
  // The list starts collapsed, and each button click flips it.
  var isShowing by remember { mutableStateOf(false) }
  // Holds the closing icon's position within the column, updated on placement; the connector line
  // ends there.
  var endPosition by remember { mutableStateOf(Offset.Zero) }
  // Turns the chevron from 0 to 90 degrees over 200 ms when the list opens, and back when it
  // closes.
  val chevronAngle by
    animateFloatAsState(targetValue = if (isShowing) 90f else 0f, animationSpec = tween(200))
  val lineColor = JewelTheme.defaultTextStyle.color
  val libraryLinePadding = 4.dp

  val iconSize = 16.dp
  Column(modifier = modifier) {
    ActionButton(
      onClick = { isShowing = !isShowing },
      content = {
        Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.spacedBy(4.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Icon(SmlIconsCompose.bomLibrary, contentDescription = null, modifier = Modifier.size(iconSize))
          val infoTextStyle = JewelTheme.defaultTextStyle.copy(
            color = JewelTheme.globalColors.text.info,
            fontSize = 11.sp,
          )
          // A non-filling weight lets this label shrink with an ellipsis, so the count and chevron
          // after it stay visible in a narrow row.
          Text(
            text = "Associated libraries that will require updates",
            modifier = Modifier.weight(1f, fill = false),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = infoTextStyle
          )
          // Shows the number of included libraries, e.g. "(3)" for three.
          Text(text = "(${libraries.size})", softWrap = false, style = infoTextStyle)
          Icon(
            key = AllIconsKeys.General.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp).rotate(chevronAngle),
          )
        }
      },
    )
    // Content is collapsed whenever isShowing is false, which includes the first composition.
    CollapsibleContent(isCollapsed = !isShowing) {
      Column(
        modifier = Modifier.drawBehind {
          // Vertical line joining the listed libraries down to the closing icon
          val lineX = iconSize.toPx() / 2
          drawLine(
            color = lineColor,
            start = Offset(lineX, libraryLinePadding.toPx()),
            end = Offset(lineX, endPosition.y - libraryLinePadding.toPx()),
          )
        }
      ) {
        for (library in libraries) {
          // Start padding equal to the icon size keeps library names to the right of the connector
          // line.
          LibraryText(modifier = Modifier.padding(start = iconSize), libraryUpgrade = library)
        }
        Icon(
          SmlIconsCompose.bomLibrary,
          contentDescription = null,
          modifier =
            Modifier.size(iconSize)
              .onPlaced { endPosition = it.positionInParent() }
        )
      }
    }
  }
}

@Composable
internal fun LibraryText(
  libraryUpgrade: LibraryUpgrade,
  modifier: Modifier = Modifier,
) {
  // Keyed on the URL so the link annotation is rebuilt only when the URL changes; a null URL gives
  // a null annotation.
  val linkAnnotation = remember(libraryUpgrade.releaseNotesUrl) {
    libraryUpgrade.releaseNotesUrl?.let { LinkAnnotation.Url(it.toString()) }
  }
  Row(modifier = modifier, verticalAlignment = Alignment.Top) {
    Tooltip(
      tooltip = { libraryTooltipContent(libraryUpgrade) },
      modifier = Modifier.weight(1f, fill = false),
    ) {
      libraryTooltipLinkContent(
        linkAnnotation,
        libraryUpgrade,
      )
    }
    // Produces text such as " 1.2.0 to 1.3.0" from fromVersion 1.2.0 and toVersion 1.3.0; the
    // leading space separates it from the name.
    Text(
      text = " ${libraryUpgrade.fromVersion} to ${libraryUpgrade.toVersion}",
      color = JewelTheme.globalColors.text.info,
    )
  }
}

@Composable
private fun TopText(
  modifier: Modifier = Modifier,
) {
  Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(
      "Gemini will update this project's libraries to the most recent stable versions.",
      style = JewelTheme.defaultTextStyle.copy(fontWeight = FontWeight.SemiBold),
    )
    Text("The following libraries will be updated:")
  }
}

@Composable
private fun AcceptDeclineButtons(
  onAccept: () -> Unit,
  onDecline: () -> Unit,
  isEnabled: Boolean,
  modifier: Modifier = Modifier,
) {
  // Keeps the buttons out of any text selection made across the surrounding message.
  DisableSelection {
    // FlowRow wraps the buttons onto a new line when the row is too narrow to hold them side by
    // side.
    FlowRow(
      modifier = modifier,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      acceptDeclineButtonItems(onClickAccept = onAccept, isEnabled, onClickDecline = onDecline)
    }
  }
}

fun chosenUpgradesToToolResult(chosenUpgrades: List<LibraryUpgrade>): String {
  // Writes one line per chosen upgrade, in list order, joined by newlines; an empty list yields an
  // empty string.
  return chosenUpgrades.joinToString(separator = "\n", transform = ::chosenUpgradeToolResultLine)
}
