package com.android.studio.ml.bot.diff

import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.TransformResult
import com.android.studio.ml.TransformResultEvent
import com.android.studio.ml.TransformSessionReport
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.util.UserDataHolderBase
import kotlinx.coroutines.Job

/**
 * The results of one transform in the order they were made (the first, then each refinement or regeneration), shown
 * one at a time in the bot's diff editor: [position] is the shown one, Back/Forward and the browse menu move it. Jobs
 * that make a new result are pending until they end, and the user's actions on the results are kept as events for the
 * transform service's report (written from its callers, the session actions of 014 and 007's diff launcher and change
 * acceptor).
 */
class TransformSession : AbstractList<TransformSession.Entry>(), DiffRequestChain, UserDataHolder by UserDataHolderBase() {
  private val entries = mutableListOf<Entry>()
  private val pendingJobs = mutableSetOf<Job>()
  private val events = mutableListOf<TransformResultEvent>()
  private val listeners = mutableListOf<UpdateListener>()

  init {
    putUserData(KEY, this)
  }

  /** Told after the session changed: another entry shown or added. */
  fun interface UpdateListener {
    fun sessionUpdated(session: TransformSession)
  }

  /** One result with the diff request that shows it (its first edited file against the proposed text). */
  class Entry(val transformResult: TransformResult, val diffRequest: DiffRequest) {
    companion object {
      fun fromResult(project: Project, result: TransformResult, onAccept: () -> Unit): Entry {
        val file = result.modifiedFiles.filterIsInstance<ModifiedFile.EditedFile>().first()
        val factory = DiffContentFactory.getInstance()
        val request = BotSimpleDiffRequest(
          result.displayQuery,
          factory.create(project, file.virtualFile),
          factory.create(project, file.newContent, file.virtualFile),
          "${file.virtualFile.name} (Original)",
          "${file.virtualFile.name} (Proposed)",
          onAccept,
        )
        return Entry(result, request)
      }
    }
  }

  override val size: Int
    @Synchronized get() = entries.size

  @Synchronized
  override fun get(index: Int): Entry = entries[index]

  override val requests: List<DiffRequest>
    @Synchronized get() = entries.map { it.diffRequest }

  override val index: Int
    get() = position

  /** The shown entry's index; setting it shows that entry. */
  var position: Int = -1
    set(value) {
      synchronized(this) {
        require(value in entries.indices) { "No entry at $value" }
        field = value
        events += TransformResultEvent.Display(entries[value].transformResult)
      }
      listeners.forEach { it.sessionUpdated(this) }
    }

  val currentEntry: Entry
    @Synchronized get() = entries[position]

  fun displayedResult(): TransformResult? = synchronized(this) { entries.getOrNull(position)?.transformResult }

  fun hasPrevious(): Boolean = synchronized(this) { position > 0 }

  fun hasNext(): Boolean = synchronized(this) { position < entries.size - 1 }

  fun moveBack() {
    synchronized(this) { if (!hasPrevious()) return }
    position -= 1
  }

  fun moveForward() {
    synchronized(this) { if (!hasNext()) return }
    position += 1
  }

  /** Drops the entries after the shown one, adds [entry] and shows it. */
  fun appendFromCurrentPosition(entry: Entry) {
    synchronized(this) {
      while (entries.size > position + 1) entries.removeLast()
      entries += entry
    }
    position = entries.size - 1
  }

  fun addListener(listener: UpdateListener) {
    listeners += listener
  }

  /** Keeps [job] pending until it ends. */
  fun addPendingJob(job: Job) {
    synchronized(this) { pendingJobs += job }
    job.invokeOnCompletion { synchronized(this) { pendingJobs -= job } }
  }

  fun hasPendingJobs(): Boolean = synchronized(this) { pendingJobs.any { it.isActive } }

  fun addTransformResultEvent(event: TransformResultEvent) = synchronized(this) { events += event }

  fun removeTransformResultEvent(event: TransformResultEvent) = synchronized(this) { events -= event }

  /** Whether any result was accepted, in part or in all. */
  fun hasAnyAcceptance(): Boolean = synchronized(this) { events.any { it !is TransformResultEvent.Display } }

  /** Hands the events so far to the active transform service. */
  fun report() {
    ModelProvider.activeModelProvider().transformService.reportSession(TransformSessionReport(synchronized(this) { events.toList() }))
  }

  /** "N. query" of the entry at [index], cut to [maxLength] characters. */
  fun getIndexedDisplayQuery(index: Int, maxLength: Int): String {
    val text = "${index + 1}. ${get(index).transformResult.displayQuery}"
    return if (text.length <= maxLength) text else text.take(maxLength - 1) + "…"
  }

  fun getCurrentIndexedDisplayQuery(maxLength: Int): String = getIndexedDisplayQuery(position, maxLength)

  override fun equals(other: Any?): Boolean = this === other

  override fun hashCode(): Int = System.identityHashCode(this)

  companion object {
    /** The session a diff shows, on its diff context. */
    @JvmField val KEY: Key<TransformSession> = Key.create("TransformSession")
  }
}
