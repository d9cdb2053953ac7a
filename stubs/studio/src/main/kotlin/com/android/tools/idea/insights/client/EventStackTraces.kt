// Stand-in for the IDE's com.android.tools.idea.insights.client stack trace printing.
package com.android.tools.idea.insights.client

import com.android.tools.idea.insights.model.event.Event

/** The event's stack trace, one frame a line. */
fun Event.prettyStackTrace(): String = stackTrace.joinToString("\n")
