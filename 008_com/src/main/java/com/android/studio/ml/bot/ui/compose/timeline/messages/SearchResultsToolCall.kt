/*
 * Renders search results as a column in which each file becomes a link that hands its result back
 * through onResultClick, each directory becomes plain text, and the caller decides what a click
 * does.
 */
package com.android.studio.ml.bot.ui.compose.timeline.messages

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.google.aiplugin.agents.tools.search.SearchResult

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.InfoText
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.typography

@Composable
fun SearchResultsToolCall(searchResults: List<SearchResult>, onResultClick: (SearchResult) -> Unit) {
	// Opts the whole list out of any enclosing SelectionContainer, so its text can't be selected.
	DisableSelection {
		Column {
			searchResults.forEach { result ->
				// Format display text with line number if available
				val filePath = if (result.line > 0) {
					"${result.projectRelativeFilePath}:${result.line}"
				} else {
					result.projectRelativeFilePath
				}

				// Directories get no click handler, so onResultClick only ever receives
				// non-directory results.
				if (result.isDirectory) {
					// Directory - just show path as info text
					InfoText(
						text = filePath, modifier = Modifier.padding(vertical = 2.dp)
					)
				} else {
					// File - show as clickable link with code preview
					Column(modifier = Modifier.padding(vertical = 4.dp)) {
						Link(
							text = filePath,
							onClick = { onResultClick(result) },
							style = JewelTheme.typography.medium,
							overflow = TextOverflow.Ellipsis
						)
						// Show code preview if available
						if (result.preview.isNotBlank()) {
							// Cuts to 200 characters before trimming, so leading whitespace counts
							// toward the limit: ten leading spaces leave at most 190 visible
							// characters.
							val preview = result.preview.take(200).trim()
							InfoText(
								text = preview,
								modifier = Modifier.padding(start = 12.dp),
								overflow = TextOverflow.Ellipsis,
								maxLines = 1
							)
						}
					}
				}
			}
		}
	}
}
