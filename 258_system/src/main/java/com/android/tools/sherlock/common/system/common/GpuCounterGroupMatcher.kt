/*
 * Assigns a Perfetto GPU counter group to a counter from its name, falling back to its
 * description, by using an ordered table of keyword rules. Each Rule compiles its keywords once,
 * when it is built, into case-insensitive regexes anchored at word boundaries. match walks RULES
 * from top to bottom, and the first rule with any matching regex decides the group. Text that no
 * rule matches yields UNCLASSIFIED, and GPU_COUNTER_GROUP_NAMES gives a display label for every
 * group match can return.
 */
package com.android.tools.sherlock.common.system.common

import perfetto.protos.GpuCounterDescriptorOuterClass.GpuCounterDescriptor

/**
 * Heuristic matcher to derive generic GPU counter groups from counter names.
 */
object GpuCounterGroupMatcher {

  /**
   * The description is read only when the name matched no rule, so a name hit outranks any
   * description hit, even one from an earlier rule. For name "Vertex Busy", "vertex*" wins over
   * the later "busy" rule, and the description is never looked at.
   */
  fun match(
      name: String,
      description: String = ""
  ): GpuCounterDescriptor.GpuCounterGroup {
    // A blank string skips its scan entirely, so a blank name and a blank description together
    // return UNCLASSIFIED.
    if (name.isNotBlank()) {
      RULES.forEach { rule ->
        if (rule.regexes.any { it.containsMatchIn(name) }) {
          // forEach is inline, so this return leaves match itself, not just the lambda, and ends
          // the scan at the first matching rule.
          return rule.group
        }
      }
    }

    if (description.isNotBlank()) {
      RULES.forEach { rule ->
        if (rule.regexes.any { it.containsMatchIn(description) }) {
          return rule.group
        }
      }
    }

    return GpuCounterDescriptor.GpuCounterGroup.UNCLASSIFIED
  }

  /**
   * Several rules share a group, such as SYSTEM or FRAGMENTS, at different positions in RULES, so
   * a rule's place in the list sets its priority, not its group.
   */
  data class Rule(
      val group: GpuCounterDescriptor.GpuCounterGroup,
      val keywords: List<String>
  ) {
    // A trailing "*" makes the keyword match as a word prefix; otherwise it must match a whole word.
    val regexes: List<Regex> =
        keywords.map { keyword ->
          val trimmed = keyword
          // Each "*" that is not trailing becomes \w*, and each literal piece is escaped. So
          // "fragment* stall" becomes \bfragment\w* stall\b, which matches "Fragment Stall" and
          // "fragments stall" but not "fragment stalls". Because \b counts "_" as a word
          // character, keywords do not match inside snake_case tokens such as "sp_busy".
          val regexBody =
              if (trimmed.endsWith("*")) {
                "\\b" + trimmed.dropLast(1).split("*").joinToString("\\w*") { Regex.escape(it) }
              } else {
                "\\b" + trimmed.split("*").joinToString("\\w*") { Regex.escape(it) } + "\\b"
              }
          Regex(regexBody, RegexOption.IGNORE_CASE)
        }
  }

  /**
   * Order is priority: specific multi-word phrases come first, then short whole-word acronyms,
   * then broad prefixes like "fragment*" and "cache*", then generic terms. So "Vertex Cache Hit
   * Rate" hits "vertex cache*" in the early MEMORY rule before the later "vertex*" VERTICES rule.
   * "Tiler Stall Cycles" hits "tiler* stall" (PRIMITIVES) before the broad MEMORY "stall*".
   * Whole-word acronyms such as "cp" do not match "cpu".
   */
  private val RULES =
      listOf(
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.RAY_TRACING,
              listOf("ray tracing", "bvh", "rt core", "acceleration structure", "intersection", "ray")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.MEMORY,
              listOf("varying cache*", "vertex cache*", "position cache*", "tiler* varying shading*", "utlb*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.SYSTEM,
              listOf("command*", "varying unit*", "attribute instruction*", "interpolation*", "shader core usage")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.FRAGMENTS,
              listOf(
                  "fragment* stall",
                  "fragment* queue",
                  "fine quad*",
                  "pixels",
                  "samples",
                  "tiles",
                  "occluding quad*",
                  "tdm",
                  "hsr",
                  "zs tested*",
                  "zs killed*",
                  "zs updated*",
                  "forward pixel kill*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.VERTICES,
              listOf("vertex* stall", "vertex* queue", "position shader*", "varying shader*", "attribute unit*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.COMPUTE,
              listOf("compute* stall", "compute* queue", "non-fragment*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.PRIMITIVES,
              listOf("tiler* stall", "geometry flow", "position shading*", "geometry active")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.SYSTEM,
              listOf("mcu", "ceu", "lsu", "cp", "jm", "js", "usc")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.COMPUTE,
              listOf("sp", "hlsq*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.FRAGMENTS,
              listOf("isp", "pds", "lrz", "ras")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.VERTICES,
              listOf("vpc", "vdm")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.PRIMITIVES,
              listOf("tse", "ta")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.FRAGMENTS,
              listOf("fragment*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.VERTICES,
              listOf("vertex*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.PRIMITIVES,
              listOf("tiler*", "raster*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.COMPUTE,
              listOf("compute*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.MEMORY,
              listOf(
                  "cache*",
                  "mmu*",
                  "l2*",
                  "tlb",
                  "slc",
                  "dram",
                  "vram",
                  "gmem",
                  "bandwidth",
                  "beats*",
                  "write buffer*",
                  "pointer manager*",
                  "compressor*",
                  "allocation*",
                  "latency")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.SYSTEM,
              listOf(
                  "busy",
                  "utilization",
                  "active cycles",
                  "clock*",
                  "freq*",
                  "gpufreq",
                  "time",
                  "gpu time",
                  "stream*",
                  "interrupt*",
                  "message*",
                  "full warps",
                  "arithmetic*",
                  "texture quads",
                  "diverged*",
                  "shader core*",
                  "processing unit*",
                  "gpu active*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.MEMORY,
              listOf(
                  "memory",
                  "byte*",
                  "load*",
                  "store*",
                  "stall*",
                  "fetch*",
                  "read*",
                  "write*",
                  "external*",
                  "transaction*",
                  "axi",
                  "bus",
                  "texture unit*")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.VERTICES,
              listOf("vertices", "vbo", "binning")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.FRAGMENTS,
              listOf("pixel*", "depth", "z-test", "stencil", "early-z", "early z", "hsr")),
          Rule(
              GpuCounterDescriptor.GpuCounterGroup.PRIMITIVES,
              listOf(
                  "primitive*",
                  "triangle*",
                  "polygon*",
                  "cull*",
                  "clip*",
                  "point*",
                  "line*",
                  "shading request*",
                  "bounding box*")))

  /**
   * Has an entry for UNCLASSIFIED and for each of the seven groups that RULES can produce, so
   * every result of match has a label here.
   */
  val GPU_COUNTER_GROUP_NAMES: Map<GpuCounterDescriptor.GpuCounterGroup, String> =
      mapOf(
          GpuCounterDescriptor.GpuCounterGroup.UNCLASSIFIED to "General Counters",
          GpuCounterDescriptor.GpuCounterGroup.SYSTEM to "System Counters",
          GpuCounterDescriptor.GpuCounterGroup.VERTICES to "Vertex Counters",
          GpuCounterDescriptor.GpuCounterGroup.FRAGMENTS to "Fragment Counters",
          GpuCounterDescriptor.GpuCounterGroup.PRIMITIVES to "Primitive Counters",
          GpuCounterDescriptor.GpuCounterGroup.MEMORY to "Memory Counters",
          GpuCounterDescriptor.GpuCounterGroup.COMPUTE to "Compute Counters",
          GpuCounterDescriptor.GpuCounterGroup.RAY_TRACING to "Ray Tracing Counters",
      )
}
