// Stand-in for the IDE's com.android.tools.idea.projectsystem.SourceProvidersImpl: source providers as a build system
// lists them, test kinds by name: the main one; the current variant's for main sources, host tests, device tests and test fixtures; those
// of other variants; all variants' main, host test and device test ones; and the generated sources of each kind.
package com.android.tools.idea.projectsystem

class SourceProvidersImpl(
  override val mainIdeaSourceProvider: NamedIdeaSourceProvider,
  override val currentSourceProviders: List<NamedIdeaSourceProvider>,
  val currentHostTestSourceProviders: Map<String, List<NamedIdeaSourceProvider>>,
  val currentDeviceTestSourceProviders: Map<String, List<NamedIdeaSourceProvider>>,
  val currentTestFixturesSourceProviders: List<NamedIdeaSourceProvider>,
  val inactiveSourceProviders: Map<String, List<NamedIdeaSourceProvider>>,
  val mainAndFlavorSourceProviders: List<NamedIdeaSourceProvider>,
  val hostTestSourceProviders: List<NamedIdeaSourceProvider>,
  val deviceTestSourceProviders: List<NamedIdeaSourceProvider>,
  val generatedSources: IdeaSourceProvider,
  val generatedHostTestSources: Map<String, IdeaSourceProvider>,
  val generatedDeviceTestSources: Map<String, IdeaSourceProvider>,
  val generatedTestFixturesSources: IdeaSourceProvider,
) : SourceProviders
