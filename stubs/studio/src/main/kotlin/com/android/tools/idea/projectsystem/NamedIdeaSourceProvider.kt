// Stand-in for the IDE's com.android.tools.idea.projectsystem.NamedIdeaSourceProvider: a source set's provider with
// its name.
package com.android.tools.idea.projectsystem

interface NamedIdeaSourceProvider : IdeaSourceProvider {
  val name: String
}
