// Stand-in for the IDE's com.android.tools.idea.projectsystem.SourceProviders: an Android module's source providers
// (its main one and the ones of the current variant).
package com.android.tools.idea.projectsystem

interface SourceProviders {
  /** The main source set's provider. */
  val mainIdeaSourceProvider: NamedIdeaSourceProvider

  /** The providers of the current variant's main sources, lowest priority first. */
  val currentSourceProviders: List<NamedIdeaSourceProvider>
}
