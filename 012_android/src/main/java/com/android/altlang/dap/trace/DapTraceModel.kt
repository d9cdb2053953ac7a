package com.android.altlang.dap.trace

import com.android.altlang.dap.core.client.DapWireDirection
import com.android.altlang.dap.core.client.DapWireMessage
import com.android.altlang.dap.core.session.ext.DapSessionDescription
import com.android.altlang.dap.trace.DapTraceFormatter.asObjectOrNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * The accumulating DAP protocol trace: fed one [com.android.altlang.dap.core.client.DapWireMessage]
 * at a time plus one session description at attach time, each normalized into a [DapTraceEntry].
 * Responses are paired to their requests via `request_seq` (qualified by direction, so reverse
 * requests pair too) to report elapsed time. Mutations happen under [lock] and mark the view
 * dirty; [snapshot] rebuilds the published filtered view when needed. At [MAX_ENTRIES] the
 * oldest entry is evicted, except that a session entry at the head is kept; see [add].
 */
class DapTraceModel(
    /** Re-read per line rather than cached so toggling the setting takes effect live. */
    private val logToIdeaLog: () -> Boolean = { false },
) {
    private val log = Logger.getInstance(DapTraceModel::class.java)
    // Atomic because recordSession assigns its id before taking the lock. Ids start at 1 and are
    // never reused, even across clear().
    private val nextId = AtomicInteger(1)
    private val lock = Any()

    /** Guarded by [lock]; capped at [MAX_ENTRIES]. */
    private val entries = ArrayDeque<DapTraceEntry>()

    /** Side list of just the entries that carry console output text, in arrival order — the
     *  same entry instances held in [entries], so console lookups by text resolve to trace rows
     *  for the cross-link. Entries evicted from [entries] are dropped here too. A concurrent
     *  deque, so [findEntryForConsoleLine] can scan it without [lock]. */
    private val consoleEntries = ConcurrentLinkedDeque<DapTraceEntry>()

    /** Outstanding requests keyed by direction-qualified seq — DAP seq spaces are per originator,
     *  so the same number can be in flight in both directions at once; without the direction
     *  half of the key a reverse request's response mis-pairs with an outgoing one.
     *  Guarded by [lock]. */
    private val inFlightRequests = HashMap<RequestKey, RequestRecord>()
    /** Cleared wholesale on termination. Guarded by [lock]. */
    private val inFlightProgress = HashMap<String, ProgressRecord>()

    // Copy-on-write lists let callbacks run outside the lock while others subscribe concurrently.
    private val changeListeners = CopyOnWriteArrayList<() -> Unit>()
    private val inFlightListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /** Guarded by [lock]; the trimmed text entries are matched against via
     *  [DapTraceEntry.matches]. */
    private var activeFilter: String = ""
    // This holds the summary of the row most recently added or coalesced, read under the lock so
    // the mirrored log line matches that row.
    private var lastSummary: String = ""

    /** Set under [lock] by any mutation; [snapshot] republishes when dirty. */
    @Volatile private var isDirty = false

    /** The filtered entry list over [entries], rebuilt only when dirty (see
     *  [republishLocked]), so repeated reads don't redo per-entry string matching. */
    @Volatile private var filteredSnapshot: List<DapTraceEntry> = emptyList()

    /** True when the trace holds any entry. */
    val hasData: Boolean get() = synchronized(lock) { entries.isNotEmpty() }

    fun addChangeListener(listener: () -> Unit) {
        changeListeners.add(listener)
    }

    /** Notified when requests start or stop being outstanding. Reports the current state on
     *  subscribe. */
    fun addInFlightChangeListener(listener: (Boolean) -> Unit) {
        inFlightListeners.add(listener)
        // Reports the current state immediately, so a late subscriber does not wait for the next
        // edge.
        listener(hasInFlightRequests())
    }

    fun hasInFlightRequests(): Boolean = synchronized(lock) { inFlightRequests.isNotEmpty() }

    /** The immutable filtered view, republished (under [lock]) only if a mutation landed since
     *  the last read. */
    fun snapshot(): List<DapTraceEntry> {
        // Double-checked: the volatile flag lets clean reads skip the lock. The recheck under the
        // lock avoids rebuilding twice when two readers race.
        if (isDirty) synchronized(lock) { if (isDirty) republishLocked() }
        return filteredSnapshot
    }

    fun setFilter(filter: String) {
        val normalized = filter.trim()
        synchronized(lock) {
            // This return leaves the function, so an unchanged filter notifies no listeners.
            if (activeFilter == normalized) return
            activeFilter = normalized
            isDirty = true
            republishLocked() // prompt feedback on the keystroke edge, not just the next paint
        }
        changeListeners.forEach { it() }
    }

    /** Drops all outstanding requests and progress of the ended session. The in-flight
     *  listeners fire only if any request was outstanding. */
    fun endSession() {
        val hadInFlight = synchronized(lock) {
            val had = inFlightRequests.isNotEmpty()
            inFlightRequests.clear()
            inFlightProgress.clear()
            had
        }
        if (hadInFlight) inFlightListeners.forEach { it(false) }
    }

    /** Empties the trace. The session entry survives, so the backend identity at the head
     *  of the trace stays visible. */
    fun clear() {
        synchronized(lock) {
            // Console links to the session's preflight text survive alongside the session row.
            entries.retainAll { it.kind == DapTraceKind.SESSION }
            consoleEntries.removeIf { it.kind != DapTraceKind.SESSION }
            inFlightRequests.clear()
            inFlightProgress.clear()
            isDirty = true
            republishLocked()
        }
        // Unlike endSession, this fires false even when nothing was outstanding.
        inFlightListeners.forEach { it(false) }
        changeListeners.forEach { it() }
    }

    /**
     * Records the session description and supersedes any earlier recording: there is
     * at most one per trace, at the head, so a second attach replaces a dead session's head
     * rather than stacking behind it.
     */
    fun recordSession(
        description: DapSessionDescription,
        timestampMillis: Long = System.currentTimeMillis(),
    ) {
        val raw = DapTraceFormatter.sessionJson(description)
        val entry = DapTraceEntry(
            id = nextId.getAndIncrement(),
            timestampMillis = timestampMillis,
            direction = null,
            kind = DapTraceKind.SESSION,
            name = "session",
            summary = DapTraceFormatter.formatSessionSummary(description),
            rawJson = raw,
            // Preflight diagnostics become the entry's console text, so they can be linked
            // from the console to this row.
            outputText = description.request.preflight
                .takeIf { it.isNotEmpty() }
                ?.joinToString("\n") { it.render() },
        )
        synchronized(lock) {
            // Removing before addFirst keeps at most one session entry, and always at index 0,
            // which add() relies on when evicting.
            entries.removeAll { it.kind == DapTraceKind.SESSION }
            entries.addFirst(entry)
            consoleEntries.removeIf { it.kind == DapTraceKind.SESSION }
            // Adding at the front keeps consoleEntries in arrival order relative to the session
            // head, so a descending scan reaches the session last.
            if (entry.outputText != null) consoleEntries.addFirst(entry)
            isDirty = true
            republishLocked()
        }
        mirrorToIdeaLog(entry.summary, raw)
        changeListeners.forEach { it() }
    }

    /**
     * Mirrors one entry to idea.log as a single line, when the setting is on.
     * The [summary] it opens with is the same line the trace panel's Summary column shows;
     * the JSON payload follows after the " | " separator.
     *
     * Whitespace runs, newlines included, are squashed to single spaces so each record stays
     * on one greppable line.
     *
     * The payload goes through [DapTraceFormatter.redactEnvironment] first, since launch
     * environments can hold credentials and this log gets shared.
     */
    private fun mirrorToIdeaLog(summary: String, rawJson: String) {
        if (!logToIdeaLog()) return
        // Redaction runs before whitespace squashing, on the full JSON text.
        val oneLine = DapTraceFormatter.redactEnvironment(rawJson).replace(WHITESPACE, " ").trim()
        log.info("DAP $summary | $oneLine")
    }

    /**
     * The trace row behind a console line, if any — the console→trace cross-link.
     *
     * Looks for the most recent entry whose output text contains the trimmed line. Failing
     * that, for lines longer than [CONSOLE_PREFIX_LENGTH] chars, falls back to the most recent
     * entry containing the line's first [CONSOLE_PREFIX_LENGTH] chars.
     *
     * Returns null when the text is not found in [consoleEntries].
     */
    fun findEntryForConsoleLine(lineText: String): DapTraceEntry? {
        val clean = lineText.trim()
        if (clean.isEmpty()) return null
        // Scanning descending checks the newest output first, so a repeated line links to its
        // latest occurrence.
        for (entry in consoleEntries.descendingIterator()) {
            if (entry.outputText?.contains(clean) == true) return entry
        }
        val prefix = clean.take(CONSOLE_PREFIX_LENGTH)
        // The fallback applies only to lines longer than the prefix. A 35-char line is retried on
        // its first 20 chars; a 20-char line already failed the full match, so it is skipped.
        if (prefix.isNotEmpty() && prefix.length < clean.length) {
            for (entry in consoleEntries.descendingIterator()) {
                if (entry.outputText?.contains(prefix) == true) return entry
            }
        }
        return null
    }

    fun onWireMessage(message: DapWireMessage) {
        // A message that isn't a JSON object is malformed for this protocol; keep a degraded
        // row rather than losing the line from the trace.
        val obj = try {
            JsonParser.parseString(message.rawJson).asObjectOrNull()
        } catch (e: JsonSyntaxException) {
            null
        }
        val summary: String
        val hasInFlight: Boolean
        val hadInFlightBefore: Boolean
        synchronized(lock) {
            // Both in-flight states are read under the same lock as the mutation. The listeners
            // then see exactly one edge per change, never a stale one.
            hadInFlightBefore = inFlightRequests.isNotEmpty()
            if (obj == null) {
                // Only the first 80 chars of unparseable text appear as the summary; the row keeps
                // the full raw text.
                add(message, DapTraceKind.EVENT, "raw", message.rawJson.take(RAW_PREVIEW))
            } else {
                // A missing or unexpected type is recorded as an event so it still surfaces
                // in the trace.
                when (obj.get("type")?.asString) {
                    "request" -> onRequest(message, obj)
                    "response" -> onResponse(message, obj)
                    "event" -> onEvent(message, obj)
                    else -> {
                        // A missing or empty type is named "unknown", so the row never has a blank
                        // name.
                        val type = obj.get("type")?.asString.orEmpty().ifEmpty { "unknown" }
                        add(message, DapTraceKind.EVENT, type, type)
                    }
                }
            }
            hasInFlight = inFlightRequests.isNotEmpty()
            summary = lastSummary
        }
        // Listeners, logging and change notification run outside the lock, so a callback that
        // reads the model cannot deadlock.
        if (hadInFlightBefore != hasInFlight) inFlightListeners.forEach { it(hasInFlight) }
        mirrorToIdeaLog(summary, message.rawJson)
        changeListeners.forEach { it() }
    }

    private fun onRequest(message: DapWireMessage, obj: JsonObject) {
        val command = obj.get("command")?.asString.orEmpty()
        // A missing seq becomes 0. Two such requests in the same direction share a key, and the
        // later one replaces the earlier.
        val seq = obj.get("seq")?.asInt ?: 0
        // A message the client received as a request originated with the adapter (reverse path).
        val isReverse = message.direction == DapWireDirection.INCOMING
        val summary = DapTraceFormatter.formatRequestSummary(
            command = command,
            args = obj.get("arguments").asObjectOrNull(),
            isReverse = isReverse,
        )
        // Disconnect and terminate clear everything in flight: no earlier request is expected
        // to be answered after them.
        if (command == "disconnect" || command == "terminate") {
            inFlightRequests.clear()
            inFlightProgress.clear()
        } else {
            inFlightRequests[RequestKey(isReverse, seq)] = RequestRecord(command, message.timestampMillis)
        }
        val kind = if (isReverse) DapTraceKind.REVERSE_REQUEST else DapTraceKind.REQUEST
        add(message, kind, command, summary)
    }

    private fun onResponse(message: DapWireMessage, obj: JsonObject) {
        // A response the client sends answers a reverse request.
        val isReverse = message.direction == DapWireDirection.OUTGOING
        val requestSeq = obj.get("request_seq")?.asInt ?: 0
        // Pairs against the record keyed by the same direction flag the request was stored with.
        val requestKey = RequestKey(isReverse = isReverse, seq = requestSeq)
        // A response whose request was never seen, or was already cleared, yields a null record,
        // so command and elapsed fall back below.
        val request = inFlightRequests.remove(requestKey) // remove so the index stays bounded
        val command = obj.get("command")?.asString.orEmpty().ifEmpty { request?.command.orEmpty() }
        // The difference is clamped at 0 for out-of-order timestamps. A request at 1000 answered
        // at 1250 reports 250.
        val elapsed = request?.let { (message.timestampMillis - it.startTimeMillis).coerceAtLeast(0) }
        // A missing success field is treated as success, so no error text becomes console output.
        val success = obj.get("success")?.asBoolean ?: true
        val errorMessage = obj.get("message")?.asString
        val body = obj.get("body").asObjectOrNull()
        val summary = DapTraceFormatter.formatResponseSummary(
            command = command,
            success = success,
            message = errorMessage,
            body = body,
            elapsedMs = elapsed,
            isReverse = isReverse,
        )
        val kind = if (isReverse) DapTraceKind.REVERSE_RESPONSE else DapTraceKind.RESPONSE
        // Console text only for an error's message or an evaluate's result string.
        val outputText = when {
            !success -> errorMessage
            command == "evaluate" -> body?.get("result")?.asString
            else -> null
        }
        add(message, kind, command, summary, elapsedMillis = elapsed, outputText = outputText)
    }

    private fun onEvent(message: DapWireMessage, obj: JsonObject) {
        val event = obj.get("event")?.asString.orEmpty()
        val body = obj.get("body").asObjectOrNull()
        val progressId = body?.get("progressId")?.asString
        // Only output events carry console text.
        val outputText = if (event == "output") body?.get("output")?.asString else null
        when (event) {
            "progressStart" -> {
                if (progressId != null) inFlightProgress[progressId] = ProgressRecord(message.timestampMillis)
                add(
                    message, DapTraceKind.EVENT, event,
                    DapTraceFormatter.formatEventSummary(event, body),
                    isHighFrequency = true, progressId = progressId,
                )
            }
            "progressUpdate" -> {
                val record = progressId?.let { inFlightProgress[it] }
                // Coalesces into the latest row for this progress id, but only when that row is
                // itself an update row; otherwise a new row is appended.
                val coalesceIndex = progressId
                    ?.takeIf { record == null || record.updateCount > 0 }
                    ?.let { id ->
                        val last = entries.indexOfLast { it.progressId == id }
                        // The latest row for the id must itself be a progressUpdate. If the latest
                        // is the progressStart row, the update gets its own row instead of
                        // overwriting the start.
                        if (last >= 0 && entries[last].name == event) last else -1
                    } ?: -1
                if (coalesceIndex >= 0) {
                    val existing = entries[coalesceIndex]
                    // When the record was cleared or never started, the count continues from the
                    // row's own count, so numbering stays monotonic.
                    val count = (record?.updateCount ?: existing.updateCount) + 1
                    record?.updateCount = count
                    val summary = DapTraceFormatter.formatEventSummary(
                        event, body, updateCount = count,
                    )
                    entries[coalesceIndex] = existing.copy(
                        timestampMillis = message.timestampMillis,
                        summary = summary,
                        rawJson = message.rawJson,
                        updateCount = count,
                    )
                    lastSummary = summary
                    // Updated in place rather than appended via add().
                    isDirty = true
                    return
                }
                record?.updateCount = 1
                add(
                    message, DapTraceKind.EVENT, event,
                    DapTraceFormatter.formatEventSummary(event, body, updateCount = 1),
                    isHighFrequency = true, progressId = progressId,
                )
            }
            "progressEnd" -> {
                // A progressEnd with no recorded start still gets a row, only without elapsed
                // time.
                val end = progressId?.let { inFlightProgress.remove(it) } // remove: no unbounded growth
                val elapsed = end?.let { (message.timestampMillis - it.startTimeMillis).coerceAtLeast(0) }
                add(
                    message, DapTraceKind.EVENT, event,
                    DapTraceFormatter.formatEventSummary(event, body, elapsed),
                    isHighFrequency = true, elapsedMillis = elapsed, progressId = progressId,
                )
            }
            "terminated", "exited" -> {
                // Nothing outstanding can still be answered once the debuggee is gone.
                inFlightRequests.clear()
                inFlightProgress.clear()
                add(
                    message, DapTraceKind.EVENT, event,
                    DapTraceFormatter.formatEventSummary(event, body),
                )
            }
            else -> add(
                message, DapTraceKind.EVENT, event,
                DapTraceFormatter.formatEventSummary(event, body),
                outputText = outputText,
            )
        }
    }

    private fun add(
        message: DapWireMessage,
        kind: DapTraceKind,
        commandOrEvent: String,
        summary: String,
        elapsedMillis: Long? = null,
        isHighFrequency: Boolean = false,
        outputText: String? = null,
        progressId: String? = null,
    ) {
        // Eviction keeps a session entry at the head by dropping the oldest row behind it. The
        // evicted row also leaves consoleEntries, so the cross-link never resolves to a row that
        // is gone. With 10000 rows and a session head, row 1 goes and the new row becomes row
        // 10000.
        if (entries.size >= MAX_ENTRIES) {
            val removedFromHead = if (entries.firstOrNull()?.kind == DapTraceKind.SESSION) {
                if (entries.size > 1) entries.removeAt(1) else null
            } else {
                entries.removeFirst()
            }
            if (removedFromHead?.outputText != null) consoleEntries.remove(removedFromHead)
        }
        val entry = DapTraceEntry(
            id = nextId.getAndIncrement(),
            timestampMillis = message.timestampMillis,
            direction = message.direction,
            kind = kind,
            name = commandOrEvent,
            summary = summary,
            rawJson = message.rawJson,
            elapsedMs = elapsedMillis,
            isHighFrequency = isHighFrequency,
            outputText = outputText,
            progressId = progressId,
        )
        entries.add(entry)
        lastSummary = summary
        // Empty output is not indexed. An empty string would be contained in every console line
        // search.
        if (!outputText.isNullOrEmpty()) consoleEntries.addLast(entry)
        isDirty = true
    }

    /** Rebuilds [filteredSnapshot] from [entries] and [activeFilter], and clears [isDirty].
     *  The caller holds [lock]. */
    private fun republishLocked() {
        val filter = activeFilter
        // The list is copied so the published snapshot is unaffected by later mutations of
        // entries.
        filteredSnapshot = if (filter.isEmpty()) entries.toList()
        else entries.filter { it.matches(filter) }
        isDirty = false
    }

    private class ProgressRecord(
        val startTimeMillis: Long,
        var updateCount: Int = 0,
    )

    private data class RequestKey(val isReverse: Boolean, val seq: Int)

    private data class RequestRecord(val command: String, val startTimeMillis: Long)

    companion object {
        /** How many of a console line's leading chars the fallback cross-link matches on. */
        private const val CONSOLE_PREFIX_LENGTH = 20

        private const val RAW_PREVIEW = 80

        private val WHITESPACE = Regex("\\s+")

        /** Maximum number of retained trace entries. */
        const val MAX_ENTRIES = 10000
    }
}
