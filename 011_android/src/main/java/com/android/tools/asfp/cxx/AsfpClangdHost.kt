/*
 * Adapts AsfpCxxQuerySync to the ClangdHost interface, so clangd only applies to projects that
 * sync reports as configured. Compile commands come on demand, with provisional commands built per
 * file. Workspace root and out directory come from the sync's current config. The clangd binary is
 * the checkout's own, used only if its major version passes the check below.
 */
package com.android.tools.asfp.cxx

import com.android.altlang.clangd.ClangdVersion
import com.android.altlang.clangd.lsp.ClangdHost
import com.android.altlang.clangd.lsp.CompileDatabaseMode
import com.android.altlang.compdb.NativeCompileCommand
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

class AsfpClangdHost : ClangdHost {

  override fun appliesTo(project: Project): Boolean =
    AsfpCxxQuerySync.getInstance(project).isConfigured()

  override fun databaseMode(project: Project): CompileDatabaseMode =
    CompileDatabaseMode.ON_DEMAND

  override fun findClangd(project: Project): Path? {
    return selectCheckoutClangd(
      AsfpCxxQuerySync.getInstance(project).checkoutClangd(),
    )
  }

  override fun fallbackFlags(project: Project): List<String>? =
    AsfpCxxQuerySync.getInstance(project).getFallbackFlags()

  /**
   * No query-driver patterns are supplied.
   */
  override fun queryDriverPatterns(project: Project): Set<String> = emptySet()

  override fun provisionalCommand(project: Project, file: VirtualFile): NativeCompileCommand? =
    AsfpCxxQuerySync.getInstance(project).buildProvisionalCommand(file)

  override fun workspaceRoot(project: Project): Path? =
    AsfpCxxQuerySync.getInstance(project).currentConfig()?.androidBuildTop

  override fun outDir(project: Project): Path? =
    AsfpCxxQuerySync.getInstance(project).currentConfig()?.outDir

  override fun configYaml(project: Project): String =
    ASFP_CLANGD_CONFIG_YAML

  companion object {
    /** Clangd configuration that turns off unused-include diagnostics and all clang-tidy checks. */
    const val ASFP_CLANGD_CONFIG_YAML =
      "Diagnostics:\n" +
        "  UnusedIncludes: None\n" +
        "  ClangTidy:\n" +
        "    Remove: '*'\n"

    /** Major versions of the checkout's clangd that are never used. */
    val KNOWN_BAD_CHECKOUT_CLANGD_MAJORS = setOf(21)

    /**
     * Null, zero or negative versions are rejected, as are listed majors: 21 fails, 18 passes.
     */
    fun isUsableCheckoutClangdMajor(majorVersion: Int?): Boolean =
      majorVersion != null &&
        majorVersion > 0 &&
        majorVersion !in KNOWN_BAD_CHECKOUT_CLANGD_MAJORS

    fun selectCheckoutClangd(checkoutClangd: Path?): Path? =
      checkoutClangd?.takeIf { isUsableCheckoutClangdMajor(ClangdVersion.majorVersion(it)) }
  }
}
