package com.android.tools.idea.play.findings.ui

import com.intellij.openapi.diagnostic.Logger

import org.jetbrains.annotations.VisibleForTesting

private val LOG = Logger.getInstance(FindingsTab::class.java)

@VisibleForTesting
const val NO_FINDINGS_TEXT = "No findings found."

@VisibleForTesting
const val NO_APPS_TEXT = "Select an app connected to Google Play Console."

@VisibleForTesting
const val NO_MATCHING_FINDINGS_TEXT = "No findings match the current filters."

/**
 * A null packageName wins over hasFindings, so with no app selected the text is always
 * NO_APPS_TEXT, whatever hasFindings says.
 */
@VisibleForTesting
fun emptyTableText(packageName: String?, hasFindings: Boolean):
  String {

  return if (packageName == null) {
    // no app selected
    NO_APPS_TEXT
  }
  else if (!hasFindings) {
    // the selected app has no findings
    NO_FINDINGS_TEXT
  }
  else {
    // no findings match the filter criteria
    NO_MATCHING_FINDINGS_TEXT
  }
}
