package com.android.tools.ndk.configuration

import com.android.repository.Revision
import com.android.tools.idea.gradle.project.model.VariantAbi
import com.android.tools.idea.ndk.ModuleVariantAbi
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.OCVariant
import com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache
import com.jetbrains.cidr.lang.workspace.compiler.OCCompilerKind
import java.io.File
import java.util.WeakHashMap

private val C_EXTENSIONS = setOf("c")
private val CPP_EXTENSIONS = setOf("cpp", "cc", "cxx", "c++", "cp", "hpp", "hh", "hxx", "h++")

/** The language of a source by its extension: C for .c, C++ for the C++ extensions, else null. */
fun cxxLanguageKindFromExtension(extension: String?): OCLanguageKind? = when (if (extension == "C") "cpp" else extension?.lowercase()) {
  in C_EXTENSIONS -> CLanguageKind.C
  in CPP_EXTENSIONS -> CLanguageKind.CPP
  else -> null
}

/** The language of this source file by its extension. */
fun File.cxxLanguageKindFromFile(): OCLanguageKind? = cxxLanguageKindFromExtension(extension)

/**
 * The language [source] is compiled as: the last `-x` option (c or c++ forms) in [flags] wins, then the file's
 * extension; an unknown extension counts as C++.
 */
fun cxxLanguageKind(source: File, flags: List<String>): OCLanguageKind {
  val forced = flags.withIndex().lastOrNull { (i, flag) -> flag.startsWith("-x") && (flag.length > 2 || i + 1 < flags.size) }
    ?.let { (i, flag) -> if (flag.length > 2) flag.substring(2) else flags[i + 1] }
  return when (forced?.trim()) {
    "c", "c-header" -> CLanguageKind.C
    "c++", "c++-header" -> CLanguageKind.CPP
    else -> cxxLanguageKindFromExtension(source.extension) ?: CLanguageKind.CPP
  }
}

/** The compiler family by its file name: clang (and clang++, clang-cl), gcc (gcc, g++, cc, c++), else unknown. */
fun cxxCompilerKindFromExeFilename(exe: File): OCCompilerKind {
  val name = exe.name.lowercase().removeSuffix(".exe")
  return when {
    "clang" in name -> OCCompilerKind.CLANG
    name.endsWith("gcc") || name.endsWith("g++") || name == "cc" || name == "c++" -> OCCompilerKind.GCC
    else -> OCCompilerKind.UNKNOWN
  }
}

/**
 * The NDK folder that [fileInNdk] lies in (the nearest folder above it whose source.properties names an NDK), with
 * the NDK's revision when it can be read; null when the file is in no NDK.
 */
fun findNdkFolderFromFileInNdk(fileInNdk: File): Pair<File, Revision?>? {
  var dir: File? = fileInNdk.absoluteFile.parentFile
  while (dir != null) {
    val properties = File(dir, "source.properties")
    if (properties.isFile) {
      val values = properties.readLines().mapNotNull { line ->
        line.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() }
      }.toMap()
      if (values["Pkg.Desc"]?.contains("NDK", ignoreCase = true) == true || "ndk" in dir.name.lowercase()) {
        return dir to values["Pkg.Revision"]?.let { runCatching { Revision.parseRevision(it.substringBefore('-')) }.getOrNull() }
      }
    }
    dir = dir.parentFile
  }
  return null
}

/** The variant and ABI of a configuration variant [variant name, ABI (n)]; null when it has fewer values. */
fun OCVariant.toVariantAbi(): VariantAbi? =
  if (values.size < 2) null else VariantAbi(values[0], values[1].substringBefore(" ("))

/** The module, variant and ABI of a configuration the native sync made. */
val OCResolveConfiguration.moduleVariantAbi: ModuleVariantAbi?
  get() = variant?.toVariantAbi()?.let { ModuleVariantAbi(name, it.variant, it.abi) }

private val resolveDefaults = WeakHashMap<Project, List<Triple<String, OCLanguageKind, VirtualFile>>>()

/**
 * Records, for each configuration and language, the file whose settings most sources share: a file that no
 * configuration names is parsed as that exemplar is.
 */
fun establishResolveConfigurationDefaults(project: Project, exemplars: List<Triple<String, OCLanguageKind, VirtualFile>>) {
  synchronized(resolveDefaults) { resolveDefaults[project] = exemplars }
}

/** Shows one balloon with the [type] messages of [messages], when there are any. */
fun <K> showMessagesBalloon(
  project: Project,
  type: CompilerInfoCache.Message.Type,
  notificationType: NotificationType,
  messages: MultiMap<K, CompilerInfoCache.Message>,
) {
  val lines = messages.entrySet().flatMap { (key, list) -> list.filter { it.type == type }.map { "$key: ${it.text}" } }
  if (lines.isEmpty()) return
  Notifications.Bus.notify(Notification("C/C++ sync", "C/C++ configuration", lines.joinToString("\n"), notificationType), project)
}

/** The value of the switch [name] in [switches], given as `name value` or `name=value`; the last one wins. */
fun getSwitchValueOrNull(switches: List<String>, name: String): String? {
  var value: String? = null
  for ((i, switch) in switches.withIndex()) {
    when {
      switch == name && i + 1 < switches.size -> value = switches[i + 1]
      switch.startsWith("$name=") -> value = switch.substring(name.length + 1)
    }
  }
  return value
}
