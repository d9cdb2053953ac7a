// Stand-in for CIDR's com.jetbrains.cidr.lang.workspace.compiler.CompilerInfoCache: finds what each configuration's
// compiler searches (its -I and -isystem directories) and reports compilers that are missing.
package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.containers.MultiMap
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.OCResolveConfiguration
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

class CompilerInfoCache {
  data class Message(val type: Type, val text: String) {
    enum class Type { ERROR, WARNING }
  }

  fun createSession(indicator: ProgressIndicator?): Session = Session()

  class Session {
    private val jobs = mutableListOf<Pair<Any?, OCResolveConfiguration.ModifiableModel>>()
    private val baseDirs = mutableListOf<String>()

    fun setExpectedJobsCount(count: Int) {}

    fun schedule(key: Any?, model: OCResolveConfiguration.ModifiableModel, environment: CidrToolEnvironment, baseDir: String) {
      jobs += key to model
      baseDirs += baseDir
    }

    /** Fills each scheduled configuration's header search paths; problems go into [messages] under the job's key. */
    fun <K> waitForAll(messages: MultiMap<K, Message>) {
      for ((key, model) in jobs) {
        @Suppress("UNCHECKED_CAST")
        for (settings in model.compilerSettingsByKind().values) {
          val exe = settings.compilerExecutable
          if (exe != null && !exe.canExecute()) {
            messages.putValue(key as K, Message(Message.Type.ERROR, "Compiler $exe was not found"))
          }
          // Paths come only from the -I and -isystem switches, and the compiler is never run, so
          // none of the compiler's own default or built-in header directories appear here, unlike
          // CIDR, which asks the compiler for them.
          settings.headersSearchPaths = headerPaths(settings.compilerSwitches, settings.compilerWorkingDir)
        }
      }
    }

    private fun headerPaths(switches: CidrCompilerSwitches?, workingDir: File?): List<HeadersSearchPath> {
      val args = switches?.getList(CidrCompilerSwitches.Format.RAW).orEmpty()
      val paths = mutableListOf<HeadersSearchPath>()
      fun add(path: String, kind: HeadersSearchPath.Kind) {
        paths += HeadersSearchPath(File(workingDir, path).takeIf { !File(path).isAbsolute }?.path ?: path, false, kind)
      }
      var i = 0
      while (i < args.size) {
        val arg = args[i]
        when {
          arg == "-I" && i + 1 < args.size -> add(args[++i], HeadersSearchPath.Kind.USER)
          arg.startsWith("-I") -> add(arg.removePrefix("-I"), HeadersSearchPath.Kind.USER)
          arg == "-isystem" && i + 1 < args.size -> add(args[++i], HeadersSearchPath.Kind.SYSTEM)
        }
        i++
      }
      return paths
    }
  }
}
