package com.android.tools.sherlock.common.system.views.perfetto.trace.info

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Height of the read-only editor that shows a trace config inside a table row. */
internal val CONFIG_VIEWER_HEIGHT = 300.dp

/** Width of the key column. */
private val KEY_COLUMN_WIDTH = 280.dp

/** A two-column table: each row shows its key composable on the left and its value composable on the right. */
@Composable
internal fun KeyValueTable(items: List<Pair<@Composable () -> Unit, @Composable () -> Unit>>) {
  Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
    for ((key, value) in items) {
      Row(Modifier.fillMaxWidth()) {
        Box(Modifier.width(KEY_COLUMN_WIDTH)) { key() }
        Box(Modifier.weight(1f)) { value() }
      }
    }
  }
}
