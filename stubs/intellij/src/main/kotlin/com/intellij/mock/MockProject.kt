// Stand-in for the IntelliJ Platform's com.intellij.mock.MockProject: a project with no folder, in the current
// application (a MockApplication set through ApplicationManager.setApplication).
package com.intellij.mock

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.impl.ProjectImpl
import java.nio.file.Path

class MockProject(parent: Any?, parentDisposable: Disposable) :
  ProjectImpl(Path.of("mock-project"), ApplicationManager.getApplication() as ApplicationImpl)
