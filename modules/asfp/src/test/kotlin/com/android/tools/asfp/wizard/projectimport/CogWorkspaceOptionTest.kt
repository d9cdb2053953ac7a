/*
 * Fills the import model as the UI would for a new workspace named mine and applies the Cog
 * option. The test expects that name to become the project name and the active workspace alias. It
 * also expects a segment of repoDir, which ends in main, the last segment of the selected
 * repository.
 */
package com.android.tools.asfp.wizard.projectimport

import com.android.tools.asfp.wizard.projectimport.model.CogGitRepo
import com.android.tools.asfp.wizard.projectimport.model.ProjectImportModel
import com.android.tools.asfp.wizard.projectimport.workspace.CogWorkspaceOption
import com.intellij.util.SystemProperties
import java.nio.file.Path
import javax.swing.JPanel
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** The Cog option (offered to internal users) creates the workspace the user named and imports its main repository. */
class CogWorkspaceOptionTest {
  @Test
  fun `a new workspace is created and its main repository becomes the checkout`() {
    // The property is JVM-wide and is set before the option is built.
    System.setProperty("asfp.is.googler", "true")
    val model = ProjectImportModel(null)
    val option = CogWorkspaceOption(model)
    model.shouldUseExistingCogWorkspace = false
    model.newCogWorkspaceName = "mine"
    model.newCogGitRepoSelection = CogGitRepo("android/platform/superproject/main", null)

    option.applyToModel(model, JPanel())

    assertEquals("mine", model.projectName)
    assertEquals(Path.of("/google/cog/cloud/${SystemProperties.getUserName()}/mine/main"), model.repoDir)
    assertEquals("mine", model.activeCogWorkspace?.alias)
  }
}
