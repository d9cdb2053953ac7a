/*
 * Shows a list of device rows, sorted by name with a locale-aware collator, in a single-selection
 * lazy column with a scrollbar drawn over its right edge. A selection is reported by mapping the
 * selected index back into the sorted list. Each row shows a connection indicator or an equally
 * sized spacer, the row's icon, its name and, when the row has an Android version, a smaller label
 * with that version and the ABI's CPU architecture. Private helpers map a device type to an icon
 * and turn an Android version into label text.
 */
package com.android.tools.idea.glassespairing

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.android.sdklib.AndroidVersion
import com.android.sdklib.deviceprovisioner.DeviceType
import com.android.sdklib.getReleaseNameAndDetails
import com.intellij.util.ui.UIUtil
import icons.StudioIconsCompose
import java.text.Collator
import kotlinx.collections.immutable.ImmutableList
import org.jetbrains.jewel.bridge.toComposeColor
import org.jetbrains.jewel.foundation.lazy.SelectableLazyColumn
import org.jetbrains.jewel.foundation.lazy.SelectableLazyListScope
import org.jetbrains.jewel.foundation.lazy.SelectableLazyListState
import org.jetbrains.jewel.foundation.lazy.SelectionMode
import org.jetbrains.jewel.foundation.lazy.items
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text

/**
 * A single-selection list of [DeviceRow]s, sorted by name, with a vertical scrollbar.
 */
@Composable
fun DeviceList(
  devices: ImmutableList<DeviceRow>,
  onSelectedDeviceChange: (DeviceRow) -> Unit,
  state: SelectableLazyListState,
) {
  // Collator.getInstance() compares by the default locale's rules, not by raw character codes.
  val collator = Collator.getInstance()
  // The sorted list shadows the parameter, so every index below refers to this order. Kotlin lists
  // compare by contents, so the remember calls keyed on it stay valid while the rows are
  // unchanged.
  val devices = devices.sortedWith { a, b -> collator.compare(a.name, b.name) }

  Box(modifier = Modifier.fillMaxSize()) {
    // An empty selection gives no callback, because singleOrNull yields null. With Single mode at
    // most one index arrives.
    val onSelectedIndexesChange: (List<Int>) -> Unit = remember(onSelectedDeviceChange, devices) {
      { indices -> indices.singleOrNull()?.let { onSelectedDeviceChange(devices[it]) } }
    }

    val content: SelectableLazyListScope.() -> Unit = remember(devices) {
      {
        // Each row serves as its own item key. isSelected and isActive are read from the
        // selectable list's item scope.
        items(devices, key = { it }) {
          DeviceRow(
            row = it,
            isSelected = isSelected,
            isFocused = isActive
          )
        }
      }
    }

    SelectableLazyColumn(
      selectionMode = SelectionMode.Single,
      state = state,
      onSelectedIndexesChange = onSelectedIndexesChange,
      content = content,
    )
    // The scrollbar shares the column's lazyListState, so its thumb follows the list's scroll
    // position.
    VerticalScrollbar(
      adapter = rememberScrollbarAdapter(state.lazyListState),
      modifier = Modifier
        .fillMaxHeight()
        .align(Alignment.CenterEnd)
    )
  }
}

@Composable
private fun DeviceRow(
  row: DeviceRow,
  isSelected: Boolean,
  isFocused: Boolean,
) {
  // Takes the platform's list background for this selection and focus state.
  val listBackground = UIUtil.getListBackground(isSelected, isFocused).toComposeColor()

  Row(
    modifier = Modifier
      .background(listBackground)
      .fillMaxWidth()
      .padding(vertical = 4.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    if (row.isConnected) {
      Icon(
        StudioIconsCompose.Avd.statusDecoratorOnline,
        contentDescription = "online",
        modifier = Modifier
          .size(16.dp)
          .align(Alignment.CenterVertically)
      )
    } else {
      // Same 16dp size as the status icon, so the device icons line up whether or not the device
      // is connected.
      Spacer(modifier = Modifier
        .size(16.dp)
        .align(Alignment.CenterVertically)
      )
    }

    // A 32dp box with 6dp padding on each side leaves 20dp of width for the icon.
    Icon(
      key = row.icon,
      contentDescription = null,
      modifier = Modifier
        .size(32.dp)
        .padding(horizontal = 6.dp)
    )

    Column(
      modifier = Modifier
        .align(Alignment.CenterVertically)
        .fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(2.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Text(row.name)

      // Show the Android version and ABI in an info-colored label.
      if (row.androidVersion != null) {
        // For example, a cpuArch of "arm64" gives " | arm64". A null ABI or architecture gives no
        // suffix.
        val abiText = row.abi?.cpuArch?.let { " | $it" } ?: ""
        // Drawn at 0.9 times the surrounding font size.
        Text(
          row.androidVersion.toLabelText() + abiText,
          color = JewelTheme.globalColors.text.info,
          fontSize = LocalTextStyle.current.fontSize * 0.9
        )
      }
    }
  }
}

/**
 * A null or unlisted type falls back to the phone icon.
 */
private fun DeviceType?.toIcon() = when(this) {
  DeviceType.HANDHELD -> StudioIconsCompose.DeviceExplorer.physicalDevicePhone
  DeviceType.WEAR -> StudioIconsCompose.DeviceExplorer.physicalDeviceWear
  DeviceType.TV -> StudioIconsCompose.DeviceExplorer.physicalDeviceTv
  DeviceType.AUTOMOTIVE -> StudioIconsCompose.DeviceExplorer.physicalDeviceCar
  DeviceType.XR_HEADSET -> StudioIconsCompose.DeviceExplorer.physicalDeviceHeadset
  DeviceType.AI_GLASSES -> StudioIconsCompose.DeviceExplorer.physicalDeviceGlass
  else -> StudioIconsCompose.DeviceExplorer.physicalDevicePhone
}

private fun AndroidVersion.toLabelText(): String {
  val (name, details) = getReleaseNameAndDetails(false, true)
  // Details are added in parentheses only when present. For example, a name "X" with details "Y"
  // gives "X (Y)", and "X" alone when there are no details.
  return name + if (details != null) " ($details)" else ""
}
