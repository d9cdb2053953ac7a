package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.withStyle
import com.android.studio.ml.bot.agents.tools.dependency.LibraryUpgrade
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text

// The parts that 007 DependencyUpdateToolCall calls.

/** The tooltip of an upgraded library: its artifact, the versions, and where its release notes are. */
@Composable
internal fun libraryTooltipContent(libraryUpgrade: LibraryUpgrade) {
  Column {
    Text(libraryUpgrade.artifact)
    Text("${libraryUpgrade.fromVersion} → ${libraryUpgrade.toVersion}")
    libraryUpgrade.releaseNotesUrl?.let { Text("Release notes: $it") }
  }
}

/** The library's artifact in bold, a link to its release notes when it has any. */
@Composable
internal fun libraryTooltipLinkContent(linkAnnotation: LinkAnnotation.Url?, libraryUpgrade: LibraryUpgrade) {
  Text(
    buildAnnotatedString {
      withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
        if (linkAnnotation != null) withLink(linkAnnotation) { append(libraryUpgrade.artifact) } else append(libraryUpgrade.artifact)
      }
    }
  )
}

/** Update (accepts the chosen upgrades) and Cancel (declines them), usable while [isEnabled]. */
@Composable
internal fun FlowRowScope.acceptDeclineButtonItems(onClickAccept: () -> Unit, isEnabled: Boolean, onClickDecline: () -> Unit) {
  DefaultButton(onClick = onClickAccept, enabled = isEnabled) { Text("Update") }
  OutlinedButton(onClick = onClickDecline, enabled = isEnabled) { Text("Cancel") }
}

/** One line of the tool's result for a chosen upgrade: "artifact from -> to". */
internal fun chosenUpgradeToolResultLine(upgrade: LibraryUpgrade): String =
  "${upgrade.artifact} ${upgrade.fromVersion} -> ${upgrade.toVersion}"
