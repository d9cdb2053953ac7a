// Stand-in for the IDE's com.android.tools.idea.projectsystem.ApplicationProjectContext: what the project system
// knows of a running application (its application id), handed to the debuggers.
package com.android.tools.idea.projectsystem

interface ApplicationProjectContext {
  val applicationId: String
}
