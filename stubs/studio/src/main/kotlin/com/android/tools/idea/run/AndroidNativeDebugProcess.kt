// Stand-in for the IDE's com.android.tools.idea.run.AndroidNativeDebugProcess: a native debug process of an app
// process, which the IDE finds by its client.
package com.android.tools.idea.run

import com.android.ddmlib.Client

interface AndroidNativeDebugProcess {
  fun matchesClient(client: Client): Boolean
}
