/*
 * Turns command-line arguments into a top ninja file, output index path, thread count, base
 * directory and extra tracked files, then passes them to CompileIndexWriter.buildAndWrite with the
 * Soong default rule filter. Arguments use flag syntax when the first one starts with "--",
 * otherwise positional syntax. run reports the outcome as a status: 2 for usage errors, 0 after
 * writing.
 */
package com.android.tools.asfp.ninja

import java.nio.file.Path
import kotlin.system.exitProcess

/**
 * Command-line runner for the ninja reader.
 */
object NinjaIndexMain {
  @JvmStatic
  fun main(args: Array<String>) {
    // Exit only on a nonzero status; zero lets main return normally.
    val exitCode = run(args)
    if (exitCode != 0) {
      exitProcess(exitCode)
    }
  }

  @JvmStatic
  fun run(args: Array<String>): Int {
    if (args.isEmpty()) {
      System.err.println(
        "Usage: NinjaIndexMain <top.ninja> <out.idx> [threads]" +
          " [baseDir] [extraTrackedFile...]",
      )
      return 2
    }

    var topNinja: Path? = null
    var outIndex: Path? = null
    var threads: Int = ParallelNinjaReader.defaultThreadCount()
    var baseDir: Path? = null
    val extraTracked = ArrayList<Path>()

    if (args[0].startsWith("--")) {
      val n = args.size
      var i = 0
      while (i < n) {
        when (val arg = args[i]) {
          "--base-dir" -> {
            // Every option needs a following value; a missing value returns 2 without printing a
            // message.
            if (i + 1 >= n) return 2
            baseDir = Path.of(args.get(++i))
          }

          "--ninja" -> {
            if (i + 1 >= n) return 2
            topNinja = Path.of(args.get(++i))
          }

          "--track" -> {
            if (i + 1 >= n) return 2
            extraTracked.add(Path.of(args.get(++i)))
          }

          "--out" -> {
            if (i + 1 >= n) return 2
            outIndex = Path.of(args.get(++i))
          }

          "--threads" -> {
            if (i + 1 >= n) return 2
            threads = args.get(++i).toInt()
          }

          else -> {
            System.err.println("Unknown option: $arg")
            return 2
          }
        }
        i++
      }
    } else {
      if (args.size < 2) {
        System.err.println(
          "Usage: NinjaIndexMain <top.ninja> <out.idx> [threads]" +
            " [baseDir] [extraTrackedFile...]",
        )
        return 2
      }
      topNinja = Path.of(args[0])
      outIndex = Path.of(args[1])
      var nextIdx = 2
      if (args.size > nextIdx) {
        // The third positional argument is taken as threads only if it parses as an integer,
        // otherwise it becomes baseDir; e.g. `a.ninja out.idx src` sets baseDir to src.
        val maybeThreads = args[nextIdx].toIntOrNull()
        if (maybeThreads != null) {
          threads = maybeThreads
          nextIdx++
        }
      }
      if (args.size > nextIdx) {
        baseDir = Path.of(args[nextIdx])
        nextIdx++
      }
      var j = nextIdx
      while (j < args.size) {
        extraTracked.add(Path.of(args[j]))
        j++
      }
    }

    // In flag mode --ninja or --out may never appear, so either missing returns 2; a missing base
    // dir is inferred from the top ninja path.
    val actualTopNinja = topNinja ?: return 2
    val actualOutIndex = outIndex ?: return 2
    val actualBaseDir: Path = baseDir ?: ParallelNinjaReader.inferBaseDir(actualTopNinja)

    CompileIndexWriter.buildAndWrite(
      actualTopNinja,
      actualOutIndex,
      threads,
      actualBaseDir,
      NinjaRuleFilter.SOONG_DEFAULT,
      extraTracked,
    ) { false }

    return 0
  }
}
