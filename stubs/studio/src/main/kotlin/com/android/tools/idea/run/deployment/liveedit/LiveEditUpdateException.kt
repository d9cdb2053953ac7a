// Stand-in for the IDE's com.android.tools.idea.run.deployment.liveedit.LiveEditUpdateException: why Live Edit could not
// apply a change.
package com.android.tools.idea.run.deployment.liveedit

class LiveEditUpdateException(message: String) : RuntimeException(message)
