// Stand-in for the IDE's com.android.tools.idea.projectsystem.SourceProvidersFactory: how a project system gives an
// Android facet's source providers.
package com.android.tools.idea.projectsystem

import org.jetbrains.android.facet.AndroidFacet

interface SourceProvidersFactory {
  fun createSourceProvidersFor(facet: AndroidFacet): SourceProviders?
}
