package com.android.tools.asfp.scope

import com.android.altlang.soong.psi.BlueprintFile
import com.android.altlang.soong.psi.BlueprintModuleDef
import com.android.tools.asfp.TestCheckout
import com.android.tools.asfp.soong.build.BuildTargetAction
import com.android.tools.asfp.soong.build.SoongBuildRunLineMarkerContributor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiJavaFile
import com.intellij.psi.PsiManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.search.ScopeOptimizer
import com.intellij.openapi.extensions.ExtensionPointName
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** In a checkout, searches leave out/ out (the project scope, the use scope and so a class's usages), and an Android.bp
 *  module's run line marker offers the build of that module. */
class OutDirectoryScopeTest {
  @Test
  fun `project and use scopes leave out the out folder and the Android bp marker builds its module`() {
    val top = TestCheckout.create()
    val built = top.resolve("out/soong/generated/Gen.java").apply {
      parent.createDirectories(); writeText("import com.example.greeting.Greeting;\nclass Gen { String s = Greeting.greet(\"gen\"); }\n")
    }
    val project = TestCheckout.openSynced(top)
    try {
      val files = LocalFileSystem.getInstance()
      val source = files.refreshAndFindFileByNioFile(top.resolve("packages/apps/Hello/src/com/example/hello/Hello.java"))!!
      val generated = files.refreshAndFindFileByNioFile(built)!!
      val scope = GlobalSearchScope.projectScope(project)
      assertTrue(scope.contains(source))
      assertFalse(scope.contains(generated))

      // This host builds no Blueprint PSI for an open editor; the file is parsed as the Android.bp language does.
      val bp = BlueprintFile.parse(project, files.refreshAndFindFileByNioFile(top.resolve("packages/apps/Hello/Android.bp"))!!)
      val module = bp.definitions.filterIsInstance<BlueprintModuleDef>().single()
      // The use scope is what every registered optimizer leaves (their scopes intersected).
      val useScopes = ExtensionPointName<ScopeOptimizer>("com.intellij.useScopeOptimizer").extensionList
        .mapNotNull { it.getRestrictedUseScope(module) as GlobalSearchScope? }
      assertTrue(useScopes.isNotEmpty() && useScopes.all { it.contains(source) })
      assertFalse(useScopes.all { it.contains(generated) })
      // Find Usages of a class, even in All Places, leaves its use under out/ out.
      val greeting = (PsiManager.getInstance(project).findFile(files.refreshAndFindFileByNioFile(
        top.resolve("frameworks/libs/greeting/src/com/example/greeting/Greeting.java"))!!) as PsiJavaFile).classes.single()
      val users = ReferencesSearch.search(greeting, GlobalSearchScope.everythingScope(project)).findAll().map { it.element.containingFile!!.name }
      assertTrue("Hello.java" in users && "Gen.java" !in users, users.toString())

      val info = SoongBuildRunLineMarkerContributor().getInfo(module.moduleType)!!
      val action = info.actions.single() as BuildTargetAction
      assertEquals(listOf("Hello"), action.targets)
      assertEquals("Build \"Hello\"", info.tooltipProvider!!(module.moduleType))
    } finally {
      ProjectManager.getInstance().closeProject(project)
    }
  }
}
