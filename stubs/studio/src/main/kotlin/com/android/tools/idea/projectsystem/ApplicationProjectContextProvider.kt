// Stand-in for Android Studio's com.android.tools.idea.projectsystem.ApplicationProjectContextProvider (extension
// `com.android.tools.idea.projectsystem.ApplicationProjectContextProvider`): the project context of an application
// running on a device, for the project systems it applies to.
package com.android.tools.idea.projectsystem

interface ApplicationProjectContextProvider<P : AndroidProjectSystem> {
  /** What is known of a running application: its package, when known. */
  interface RunningApplicationIdentity {
    val applicationId: String?
    val processName: String?
  }

  fun isApplicable(projectSystem: AndroidProjectSystem): Boolean

  fun computeApplicationProjectContext(projectSystem: P, client: RunningApplicationIdentity): ApplicationProjectContext?
}
