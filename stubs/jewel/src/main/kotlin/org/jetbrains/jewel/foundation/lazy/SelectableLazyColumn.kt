// Stand-in for Jewel's SelectableLazyColumn (org.jetbrains.jewel.foundation.lazy): a lazy column whose
// items are selected by click (single or multiple), with its state, scope and selection mode.
package org.jetbrains.jewel.foundation.lazy

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

enum class SelectionMode { None, Single, Multiple }

class SelectableLazyListState(val lazyListState: LazyListState = LazyListState()) {
  var selectedKeys: Set<Any> by mutableStateOf(emptySet())
  var lastActiveItemIndex: Int? by mutableStateOf(null)
}

/** What an item's content sees of its own state. */
interface SelectableLazyItemScope {
  val isSelected: Boolean
  val isActive: Boolean
}

class SelectableLazyListScope internal constructor() {
  internal class Entry(val key: Any, val selectable: Boolean, val content: @Composable SelectableLazyItemScope.() -> Unit)
  internal val entries = mutableListOf<Entry>()

  fun item(key: Any, selectable: Boolean = true, content: @Composable SelectableLazyItemScope.() -> Unit) {
    entries += Entry(key, selectable, content)
  }
}

fun <T : Any> SelectableLazyListScope.items(
  items: List<T>,
  key: (item: T) -> Any = { it },
  selectable: (item: T) -> Boolean = { true },
  itemContent: @Composable SelectableLazyItemScope.(item: T) -> Unit,
) {
  for (it in items) item(key(it), selectable(it)) { itemContent(it) }
}

@Composable
fun SelectableLazyColumn(
  modifier: Modifier = Modifier,
  selectionMode: SelectionMode = SelectionMode.Multiple,
  state: SelectableLazyListState = SelectableLazyListState(),
  onSelectedIndexesChange: (List<Int>) -> Unit = {},
  content: SelectableLazyListScope.() -> Unit,
) {
  val scope = SelectableLazyListScope().apply(content)
  val entries = scope.entries
  LazyColumn(modifier = modifier, state = state.lazyListState) {
    items(entries.size, key = { entries[it].key }) { index ->
      val entry = entries[index]
      val itemScope = object : SelectableLazyItemScope {
        override val isSelected = entry.key in state.selectedKeys
        override val isActive = state.lastActiveItemIndex == index
      }
      val clickModifier =
        if (selectionMode == SelectionMode.None || !entry.selectable) Modifier
        else Modifier.clickable {
          state.selectedKeys =
            if (selectionMode == SelectionMode.Multiple) state.selectedKeys.let { if (entry.key in it) it - entry.key else it + entry.key }
            else setOf(entry.key)
          state.lastActiveItemIndex = index
          onSelectedIndexesChange(entries.indices.filter { entries[it].key in state.selectedKeys })
        }
      androidx.compose.foundation.layout.Box(clickModifier) { entry.content(itemScope) }
    }
  }
}
