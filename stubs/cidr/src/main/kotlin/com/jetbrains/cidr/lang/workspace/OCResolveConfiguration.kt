// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.OCResolveConfiguration: a named set of sources with the
// compiler settings they are parsed with.
package com.jetbrains.cidr.lang.workspace

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.OCLanguageKind
import java.util.stream.Stream

open class OCResolveConfiguration(val uniqueId: String, val name: String, val variant: OCVariant?) {
  protected val sourceSettings = LinkedHashMap<VirtualFile, OCCompilerSettings.ModifiableModel>()

  val sources: Set<VirtualFile>
    get() = sourceSettings.keys

  fun getCompilerSettings(file: VirtualFile): OCCompilerSettings? = sourceSettings[file]

  /** How [file] is compiled; a file that is no source of this configuration gets empty settings of [kind]. */
  fun getCompilerSettings(kind: OCLanguageKind?, file: VirtualFile): OCCompilerSettings =
    sourceSettings[file] ?: OCCompilerSettings(kind ?: com.jetbrains.cidr.lang.CLanguageKind.CPP)

  /** One settings object per language kind. */
  val allCompilerSettings: Stream<OCCompilerSettings>
    get() = sourceSettings.values.distinct().stream().map { it }

  override fun toString() = uniqueId

  /** The form a workspace's modifiable model hands out; its changes show once the model is committed. */
  class ModifiableModel(uniqueId: String, name: String, variant: OCVariant?) : OCResolveConfiguration(uniqueId, name, variant) {
    private val byKind = LinkedHashMap<OCLanguageKind, OCCompilerSettings.ModifiableModel>()

    fun addSource(file: VirtualFile, kind: OCLanguageKind): OCCompilerSettings.ModifiableModel =
      byKind.getOrPut(kind) { OCCompilerSettings.ModifiableModel(kind) }.also { sourceSettings[file] = it }

    /** The settings of the sources of [kind]. */
    fun getLanguageCompilerSettings(kind: OCLanguageKind): OCCompilerSettings.ModifiableModel =
      byKind.getOrPut(kind) { OCCompilerSettings.ModifiableModel(kind) }

    fun compilerSettingsByKind(): Map<OCLanguageKind, OCCompilerSettings.ModifiableModel> = byKind
  }
}
