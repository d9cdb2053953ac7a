// Stand-in for the host's design-tools issue (com.android.tools.idea.common.error.Issue): one problem the preview's
// render or its checks report. Only the members the plug-in reads. The stand-in renderer reports none.
package com.android.tools.idea.common.error

abstract class Issue {
  /** One line naming the problem. */
  abstract val summary: String

  /** The longer text, may be empty. */
  abstract val description: String

  /** Where the problem comes from. */
  abstract val source: IssueSource
}
