// Stand-in for the IntelliJ Platform's com.intellij.mock.MockApplication: an application with no plug-ins loaded, for
// programs and tests that run the project's classes outside the IDE (extension points are registered by hand).
package com.intellij.mock

import com.intellij.ide.plugins.PluginSet
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.impl.ApplicationImpl

class MockApplication(parentDisposable: Disposable) : ApplicationImpl(PluginSet())
