package com.android.tools.asfp.soong.build

import com.android.tools.asfp.soong.graph.ArtifactClassifier
import com.intellij.openapi.diagnostic.Logger

object BuildGoals {

  private val LOG = Logger.getInstance(BuildGoals::class.java)

  /** Maximum build-goals length in bytes, i.e. [maxGoalsLength] for 4 KiB memory pages. */
  const val MAX_GOALS_LENGTH = 131_058
  private const val MAKECMDGOALS = "MAKECMDGOALS="
  const val TOO_LONG_MESSAGE = "argument list too long"
  private val TOO_LONG = Regex("(fork/exec \\S+|bash: (line \\d+: )?\\S+): argument list too long",
    RegexOption.IGNORE_CASE)
  private val UNKNOWN_TARGET = Regex("unknown target [\"']([^\"']+)[\"']")
  const val MAX_UNKNOWN_PATHS = 5

  /** Returns the maximum build-goals length allowed on OSs with the given [pageSize]. */
  fun maxGoalsLength(pageSize: Int): Int {
    // 32 pages minus the `MAKECMDGOALS=` prefix and a terminating NUL.
    return 32 * pageSize - MAKECMDGOALS.length - 1
  }

  /** Returns [BuildGoal]s for [targets]: if [usePhonies] is `true`, generated output paths are grouped under
   * their producer's `-outputs` phony goal when all paths of that phony share one module directory;
   * other targets become goals of their own. */
  fun of(targets: Collection<String>, usePhonies: Boolean = true): List<BuildGoal> {
    // Drops duplicate targets and keeps first-seen order.
    val unique = targets.toSet()

    val phonies = if (usePhonies) unique.associateWith { phonyFor(it) } else emptyMap()
    val dirsByPhony = phonies.entries.filter { it.value != null }
      .groupBy({ it.value!! }, { moduleDir(it.key, it.value!!) })
      .mapValues { it.value.toSet() }
    // Use a phony goal only if its paths share one module directory.
    return unique.groupBy { phonies[it]?.takeIf { phony -> dirsByPhony[phony]?.size == 1 } ?: it }
      .map { (name, paths) -> BuildGoal(name, paths) }
  }

  private fun phonyFor(path: String): String? =
      ArtifactClassifier.parse(path)?.takeIf {
        // Only variant-less outputs under the producer's own gen directory map to a phony.
        it.variant == null && path.contains("/${it.producer}/gen/")
      }?.let { "${it.producer}-outputs" }

  private fun moduleDir(path: String, phony: String): String =
      path.substringBefore("/${phony.removeSuffix("-outputs")}/gen/")

  /** Returns the byte length of the space-separated build goals. */
  fun joinedLength(goals: List<BuildGoal>) = goals.sumOf { it.name.toByteArray().size } + maxOf(goals.size - 1, 0)

  /** Splits [goals] into chunks of not more than [maxLength] build-goals bytes. */
  fun chunks(goals: List<BuildGoal>, maxLength: Int): List<List<BuildGoal>> {
    val chunks = mutableListOf<List<BuildGoal>>()
    var current = mutableListOf<BuildGoal>()
    var length = 0
    for (goal in goals) {
      val goalLength = goal.name.toByteArray().size
      require(goalLength <= maxLength) { "Goal longer than $maxLength bytes: ${goal.name}" }
      // For example, a chunk of 10 bytes plus a 5-byte goal gives 16.
      val joinedLength = if (current.isEmpty()) goalLength else length + 1 /* space */ + goalLength
      if (joinedLength > maxLength) {
        // current is never empty here, because the require check means a goal always fits into an
        // empty chunk.
        chunks.add(current)
        current = mutableListOf(goal)
        length = goalLength
      }
      else {
        current.add(goal)
        length = joinedLength
      }
    }
    if (current.isNotEmpty()) chunks.add(current)
    return chunks
  }

  /** Replaces the phony goals of [goals] by individual path goals. */
  fun expand(goals: List<BuildGoal>): List<BuildGoal> = goals.flatMap { goal ->
    if (goal.isPhony) goal.paths.map { BuildGoal(it, listOf(it)) } else listOf(goal)
  }

  /** Builds [goals] via [build] in chunks of at most [maxLength] bytes and passes each built chunk with its status
   * to [onBuilt]; splits chunks rejected as too long; if `m` doesn't know a phony goal, invokes [onPhoniesUnknown]
   * and builds output paths instead; retries chunks without paths unknown to `m`; after a successful chunk,
   * builds the phonies' paths for which [exists] is `false` as goals of their own;
   * stops on [TaskStatus.BUSY] or [TaskStatus.CANCELLED];
   * returns the first non-[TaskStatus.SUCCESS] status or [TaskStatus.SUCCESS] otherwise. */
  suspend fun buildInChunks(goals: List<BuildGoal>,
                            maxLength: Int,
                            build: suspend (List<BuildGoal>, BuildGoalsListener) -> TaskStatus,
                            onBuilt: suspend (List<BuildGoal>, TaskStatus) -> Unit = { _, _ -> },
                            exists: (String) -> Boolean = { true },
                            onPhoniesUnknown: () -> Unit = {}): TaskStatus {
    val chunks = ArrayDeque(chunks(goals, maxLength))
    var result = TaskStatus.SUCCESS
    var unknownPaths = 0
    var noPhonies = false
    while (chunks.isNotEmpty()) {
      val goalsChunk = chunks.removeFirst()
      val listener = BuildGoalsListener()
      val status = build(goalsChunk, listener)
      if (status == TaskStatus.FAILED || status == TaskStatus.FINISHED_WITH_ERRORS) {
        // Split only on an "argument list too long" error, and only while the chunk has several
        // goals and exceeds a quarter of maxLength, so the halving always stops.
        if (TOO_LONG.containsMatchIn(listener.output) && goalsChunk.size > 1 && joinedLength(goalsChunk) > maxLength / 4) {
          LOG.warn("m rejected ${goalsChunk.size} goals (${joinedLength(goalsChunk)} bytes) as too long; splitting them")
          chunks.addFirst(goalsChunk.subList(goalsChunk.size / 2, goalsChunk.size))
          // Pushed after the second half so the first half builds first and goal order is kept.
          chunks.addFirst(goalsChunk.subList(0, goalsChunk.size / 2))
          continue
        }
        val unknown = UNKNOWN_TARGET.findAll(listener.output).mapTo(HashSet()) { it.groupValues[1] }
        val phony = if (noPhonies) null else goalsChunk.firstOrNull { it.isPhony && it.name in unknown }
        if (phony != null) {
          LOG.warn("m doesn't know ${phony.name}; building output paths instead, here and in the remaining chunks")
          noPhonies = true
          onPhoniesUnknown()
          // The failing chunk and all queued chunks are expanded and re-chunked. noPhonies makes
          // this happen at most once.
          val retried = (listOf(goalsChunk) + chunks).flatMap { chunks(expand(it), maxLength) }
          chunks.clear()
          chunks.addAll(retried)
          continue
        }
        val unknownPath = goalsChunk.firstOrNull { !it.isPhony && it.name in unknown }
        // Needs more than one goal, so a lone unknown path can't be retried forever. At most
        // MAX_UNKNOWN_PATHS paths are skipped per call.
        if (unknownPath != null && goalsChunk.size > 1 && unknownPaths < MAX_UNKNOWN_PATHS) {
          unknownPaths++
          LOG.warn("m doesn't know ${unknownPath.name}; building the rest of its chunk without it")
          // The skipped path is reported with the chunk's failure status, which also becomes the
          // result.
          onBuilt(listOf(unknownPath), status)
          // Keeps the first non-success status.
          if (result == TaskStatus.SUCCESS) result = status
          chunks.addFirst(goalsChunk - unknownPath)
          continue
        }
      }
      if (status == TaskStatus.SUCCESS && goalsChunk.any { it.isPhony }) {
        val missing = goalsChunk.filter { it.isPhony }.flatMap { it.paths }.filterNot(exists)
        if (missing.isNotEmpty()) {
          // Report the goals without their missing paths.
          LOG.warn("${missing.size} paths of a successful chunk's phonies don't exist, e.g. ${missing.first()}; building them as goals")
          goalsChunk.mapNotNull { goal ->
            if (!goal.isPhony) goal else {
              // Phonies left with no existing paths are not reported here.
              val paths = goal.paths.filter { it !in missing }
              if (paths.isNotEmpty()) BuildGoal(goal.name, paths) else null
            }
          }.takeIf { it.isNotEmpty() }?.let { onBuilt(it, status) }
          // Build the missing paths.
          for (chunk in chunks(missing.map { BuildGoal(it, listOf(it)) }, maxLength).reversed()) chunks.addFirst(chunk)
          continue
        }
      }
      onBuilt(goalsChunk, status)
      if (result == TaskStatus.SUCCESS) result = status
      // The stopping chunk is still reported, and its status can become the result.
      if (status == TaskStatus.BUSY || status == TaskStatus.CANCELLED) break
    }
    return result
  }
}
