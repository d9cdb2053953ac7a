package com.android.tools.adtui.compose.table

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.android.tools.adtui.compose.HideablePanel
import java.util.TreeSet
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.GroupHeader
import org.jetbrains.jewel.ui.component.RadioButtonRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.items

/** Collects the unique values of this attribute across the supplied list of [T]s, in sorted order */
fun <T, V : Any> RowAttribute<T, V>.uniqueValuesOf(ts: Iterable<T>) = TreeSet(comparator).apply {
  // The TreeSet deduplicates by the attribute's comparator, not by equals, so values that compare
  // as equal collapse into the first one seen. The result is sorted by that comparator.
  ts.forEach { add(value(it)) }
}.toList()

/**
 * Renders a view with a set of checkbox selections.
 *
 * The view is rendered only when there is more than one value, with a checkbox for each item, along with the
 * specified renderer.
 *
 * @param header The header for the view's list of checkboxes.
 * @param values The list of values of this attribute, in order
 * @param selection The mutable selection state operated on by checkboxes
 * @param renderer A renderer to render the value
 */
@Composable
fun <V : Any> SetFilter(
  header: String,
  values: List<V>,
  selection: MutableMap<V, Boolean>,
  modifier: Modifier = Modifier,
  renderer: @Composable (V) -> Unit,
) {
  // With zero or one value there is nothing to choose between, so nothing is rendered.
  if (values.size > 1) {
    HideablePanel(
      header,
      modifier.padding(6.dp)) {
      Column {
        // A value with no entry in the selection map counts as checked. An entry is written only
        // once its checkbox is toggled.
        values.forEach { value ->
          CheckboxRow(
            checked = selection[value] ?: true,
            onCheckedChange = { selection[value] = it },
          ) {
            renderer(value)
          }
        }
      }
    }
  }
}

/**
 * Renders a view with a set of checkbox selections backed by a [SetFilterState].
 *
 * The header is taken from the name of the state's attribute.
 *
 * @param values The list of values of this attribute, in order
 * @param state The mutable state object operated on by checkboxes
 * @param renderer A renderer to render the value
 */
@Composable
fun <V : Any> SetFilter(
  values: List<V>,
  state: SetFilterState<*, V>,
  modifier: Modifier = Modifier,
  renderer: @Composable (V) -> Unit = { Text(it.toString()) },
) {
  SetFilter(state.attribute.name, values, state.selection, modifier, renderer)
}

/**
 * Shows the current selection on a single line, truncated with an ellipsis. Choosing a menu item
 * replaces the selection.
 */
@Composable
fun <T: Any, V : Any> SingleSelectionDropdown(
  values: List<V>,
  state: SingleSelectionFilterState<T, V>,
) {
  Column(Modifier.padding(6.dp)) {
    GroupHeader(state.attribute.name)
    Dropdown(
      modifier = Modifier.padding(2.dp),
      menuContent = {
        items(
          values,
          { state.selection == it },
          { state.selection = it }) { Text(it.toString()) }
      }) {
      Text(
        state.selection.toString(),
        overflow = TextOverflow.Ellipsis,
        softWrap = false,
        maxLines = 1,
      )
    }
  }
}

/**
 * Renders one radio button per value. Only a value equal to the current selection is marked.
 */
@Composable
fun <T: Any, V : Any> SingleSelectionRadioButtons(
  values: List<V>,
  state: SingleSelectionFilterState<T, V>,
) {
  Column(
    Modifier.padding(6.dp), Arrangement.spacedBy(2.dp)) {
    // The 6dp bottom padding adds to the column's 2dp spacing to set the header apart from the
    // buttons.
    GroupHeader(state.attribute.name, Modifier.padding(0.dp, 0.dp, 0.dp, 6.dp))
    values.forEach { value ->
      RadioButtonRow(
        selected = state.selection == value,
        onClick = { state.selection = value }
      ) {
        Text(
          value.toString(),
          overflow = TextOverflow.Ellipsis,
          softWrap = false,
          maxLines = 1,
        )
      }
    }
  }
}

fun <T : Any, V : Any> RowAttribute<T, V>.initialSingleSelectionFilterState(initialSelection: V) =
  SingleSelectionFilterState(this, initialSelection)
