/*
 * Defines the prompt text asking the user to pick a finding to see its details.
 */
package com.android.tools.idea.play.findings.ui

import org.jetbrains.annotations.VisibleForTesting

@VisibleForTesting
internal const val EMPTY_DETAILS_TEXT = "Select a finding to view details."
