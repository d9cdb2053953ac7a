/*
 * Caches model responses for code completions, chat conversations and code transforms, both in
 * memory and in a JSON-lines file, with one flat object of strings per entry. A new entry from put
 * waits in pendingSave. savePending moves it into data and pendingWrite, and flush appends
 * pendingWrite to the file. get reads only data, so an entry that is still pending is never
 * returned. Each of the three nested caches wraps a DevModeCache, turns requests into string keys
 * and responses into string maps, and rebuilds responses from those maps. Chat conversations are
 * stored as a chain: each entry's "next" field names the key of the entry after it. The companion
 * holds one shared instance, which is created on first use.
 */
package com.android.studio.ml.devmode

import com.android.studio.ml.FileContext
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ModifiedFile
import com.android.studio.ml.SmlCodeCompletionRequest
import com.android.studio.ml.SmlCodeCompletionResponse
import com.android.studio.ml.SmlCodeCompletionSample
import com.android.studio.ml.SmlMetadata
import com.android.studio.ml.TransformRequest
import com.android.studio.ml.TransformResult
import com.android.tools.idea.studiobot.Citation
import com.android.tools.idea.studiobot.CitationAction
import com.android.tools.idea.studiobot.Content
import com.android.tools.idea.studiobot.prompts.FileWithSelection
import com.android.tools.idea.studiobot.prompts.Prompt
import com.google.aiplugin.agents.Tool
import com.google.common.hash.Hashing
import com.google.gson.Gson
import com.google.gson.stream.JsonReader
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.TextRange
import java.io.File
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Dev-mode cache of model responses (completions, chat and transforms), stored as JSON lines in a file.
 */
class DevModeCache(
    file: File,
    var autoSave: Set<DevModeDataType>,
) {
    /**
     * Saved and loaded entries by key, and the only map that get consults. mutableMapOf keeps
     * insertion order, so writeTo writes entries in the order they first arrived.
     */
    private val data: MutableMap<String, Entry> = mutableMapOf()
    /**
     * Entries added by put that are not yet saved, in arrival order. They can be discarded without
     * ever reaching data or the file.
     */
    private val pendingSave: MutableList<Pair<String, Entry>> = mutableListOf()
    /**
     * Entries already copied into data but not yet appended to the file. flush empties this list.
     */
    private val pendingWrite: MutableList<Pair<String, Entry>> = mutableListOf()
    /**
     * Entries returned by get in this session, one per key, in order of first access. prune writes
     * exactly these.
     */
    private val accessed: MutableList<Pair<String, Entry>> = mutableListOf()
    val file: File
    /**
     * When logTime or logModelId is false, write leaves that field out, put defaults it to "", and
     * loadFrom reads a missing field back as "".
     */
    var logTime: Boolean = true
    var logModelId: Boolean = true
    /**
     * When true, every savePending call ends with flush, so saved entries reach the disk at once.
     */
    var autoFlush: Boolean = true
    init {
        // The file must be assigned before load runs, because load reads this property.
        this.file = file
        load()
    }

    /** (Re)load the data from [file]. */
    fun load() {
        // Replaces all data and clears both pending lists, but the accessed list is kept.
        loadFrom(file)
    }

    /** Write out the loaded data to a file (can be different than the original source) */
    fun writeTo(file: File) {
        // Copies every saved entry in insertion order and overwrites the target file. Entries that
        // are still pending are not included.
        val sorted = data.entries.map { pair -> Pair(pair.key, pair.value) }
        write(file, sorted, false)
    }

    /** Overwrite or append all the data in [list] to [file], depending on [append] */
    private fun write(
        file: File,
        list: List<Pair<String, Entry>>,
        append: Boolean
    ) {
        // All lines are built in memory first, so the file is written with a single call.
        val writer = StringBuilder()
        list.forEach { (key, entry) ->
            val map = mutableMapOf<String, String>()
            map[ATTR_TYPE] = entry.type.name
            map[ATTR_KEY] = key
            map.putAll(entry.map)
            map[ATTR_DELAY] = entry.delay.toString()
            if (logTime) {
                map[ATTR_TIMESTAMP] = entry.timeStamp
            }
            if (logModelId) {
                map[ATTR_MODEL_ID] = entry.modelId
            }
            writer.append(Gson().toJson(map)).append('\n')
        }
        // Parent directories are created only when the target is not already a regular file, so
        // the first write to a new path succeeds.
        if (!file.isFile) {
            file.parentFile?.mkdirs()
        }
        val text = writer.toString()
        // flush appends new lines; writeTo and prune replace the whole file.
        if (append) {
            file.appendText(text)
        } else {
            file.writeText(text)
        }
    }

    /**
     * Load entries from the given [file], replacing the current data and dropping pending saves.
     *
     * @return the number of loaded entries
     */
    @Suppress("UNCHECKED_CAST")
    fun loadFrom(file: File): Int {
        // Clearing comes first, so a missing or empty file leaves an empty cache and returns 0.
        data.clear()
        pendingSave.clear()
        pendingWrite.clear()

        if (!file.exists()) {
            return 0
        }

        if (file.length() > 0) {
            val types = DevModeDataType.entries.associateBy(DevModeDataType::name)
            val gson = Gson()
            val reader = JsonReader(
                file.bufferedReader()
            )
            // Lenient mode lets Gson read one top-level object after another from the
            // newline-separated file. hasNext stays true while unread content remains.
            reader.isLenient = true
            try {
            while (reader.hasNext()) {
                // Every value is treated as a string, which matches what write produces.
                val map = gson.fromJson(reader, Map::class.java) as Map<String, String>
                // These defaults apply when a line lacks the field: key "", type CHAT, delay 0,
                // and empty timestamp and model.
                var key = ""
                var type = DevModeDataType.CHAT
                var delay = 0L
                var timeStamp = ""
                var model = ""
                val entryMap = mutableMapOf<String, String>()
                for (entry in map) {
                    when (entry.key) {
                        ATTR_KEY -> key = entry.value
                        ATTR_TYPE -> type =
                            types[entry.value] ?: error("Unknown data type ${entry.value}")
                        ATTR_TIMESTAMP -> timeStamp = entry.value
                        ATTR_DELAY -> delay = entry.value.toLong()
                        ATTR_MODEL_ID -> model = entry.value
                        else -> entryMap[entry.key] = entry.value
                    }
                }
                // When a key appears on several lines, the later line replaces the earlier one.
                data[key] = Entry(type, entryMap, delay, timeStamp, model)
            }
            } finally {
                reader.close()
            }
            return data.size
        }

        return 0
    }

    /**
     * Writes to [file] only those entries that were accessed in this session.
     *
     * @param file the file to prune to.
     * @return the number of entries written
     */
    fun prune(file: File): Int {
        // Overwrites the file with the entries read this session. For example, gets of keys A, B
        // and then A again leave accessed as [A, B], so two lines are written and 2 is returned.
        write(file, accessed, false)
        return accessed.size
    }

    /**
     * Queues an entry as pending. It becomes visible to get only after savePending, which runs
     * here at once when autoSave contains the type. The model and timestamp defaults are computed
     * at call time. The returned entry lets ChatCache add a "next" link to its map later.
     */
    fun put(
        type: DevModeDataType,
        key: String,
        data: Map<String, String>,
        delay: Long,
        model: String = if (logModelId) currentModelId else "",
        timeStamp: String = if (logTime) currentTimestamp else ""
    ): Entry {
        val entry = Entry(type, data, delay, timeStamp, model)
        pendingSave.add(Pair(key, entry))
        if (autoSave.contains(type)) {
            savePending(setOf(type))
        }
        return entry
    }

    /**
     * Returns an entry of [type] with the given [key], or [null] if there is no such entry of
     * [type].
     */
    fun get(
        type: DevModeDataType,
        key: String
    ): Entry? {
        // Returns null both for a missing key and for a key stored under another type. A type
        // mismatch is not recorded as an access.
        val entry = data[key] ?: return null
        if (entry.type != type) {
            return null
        }
        accessedEntry(key, entry)
        return entry
    }

    private fun accessedEntry(key: String, entry: Entry) {
        // Linear search, so the first entry object seen for a key is the one kept for prune.
        if (!accessed.any { it.first == key }) {
            accessed += key to entry
        }
    }

    /** Remove an entry of arbitrary type with the given [key]. */
    fun remove(key: String): Entry? {
        // A pending entry takes precedence. When the key is pending, data is left untouched, and
        // only the first pending match is removed. The file is not changed here;
        // deleteConversation rewrites it afterwards.
        val pending = pendingSave.firstOrNull { it.first == key }
        if (pending != null) {
            pendingSave.remove(pending)
            return pending.second
        }

        return data.remove(key)
    }

    fun flush() {
        // When nothing is waiting, the method returns early, so an existing file is never touched.
        if (pendingWrite.isEmpty()) {
            return
        }
        write(file, pendingWrite, true)
        pendingWrite.clear()
    }

    /**
     * Returns the first pending entry whose type is in types. A null or empty set matches every
     * type.
     */
    fun peekPending(
        types: Set<DevModeDataType>?,
    ): Entry? {
        return pendingSave.firstOrNull {
            types.isNullOrEmpty() || types.contains(it.second.type)
        }?.second
    }

    fun savePending(
        types: Set<DevModeDataType>? = null,
        flush: Boolean = false
    ) {
        // removeAll is true when there is no filter or when every pending entry matches; an empty
        // pending list also counts as matching. In that case the list is cleared once at the end
        // instead of removing entries one by one.
        val removeAll = types.isNullOrEmpty() || pendingSave.all { pair ->
            types.contains(pair.second.type)
        }

        // Example: with pending [CHAT a, COMPLETION b] and types {CHAT}, removeAll is false. Entry
        // a moves to data and pendingWrite and is removed through the iterator, while b stays
        // pending.
        val iterator = pendingSave.listIterator()
        while (iterator.hasNext()) {
            val (key, entry) = iterator.next()
            if (!types.isNullOrEmpty() && !types.contains(entry.type)) {
                continue
            }
            data[key] = entry
            pendingWrite.add(Pair(key, entry))
            if (!removeAll) {
                iterator.remove()
            }
        }

        if (removeAll) {
            pendingSave.clear()    // optimized case
        }

        // Without autoFlush or the flush argument, saved entries stay in pendingWrite until a
        // later flush.
        if (autoFlush || flush) {
            flush()
        }
    }

    /**
     * If the type auto-saves, put has already saved its entries, so there is nothing pending to
     * drop.
     */
    fun discardPendingUnlessSaving(dataType: DevModeDataType) {
        if (!autoSave.contains(dataType)) {
            discardPendingSaves(dataType)
        }
    }

    /**
     * Drops every pending entry whatever its type. Entries already in data or pendingWrite are
     * kept.
     */
    fun discardPendingSaves() {
        pendingSave.clear()
    }

    private fun discardPendingSaves(type: DevModeDataType) {
        // Does nothing when no pending entry has the type, clears the list when every pending
        // entry has it, and otherwise removes only the matches.
        if (pendingSave.any { pair -> pair.second.type == type }) {
            if (pendingSave.none { pair -> pair.second.type != type }) {
                pendingSave.clear()
            } else {
                pendingSave.removeIf { pair -> pair.second.type == type }
            }
        }
    }

    fun load(file: File): Int {
        return loadFrom(file)
    }

    /**
     * The map holds only type-specific fields; key, type, delay, timestamp and model are kept
     * outside it. ChatCache casts the map to MutableMap to add "next" links. This works because
     * every map passed to put, and every map built by loadFrom, comes from mutableMapOf.
     */
    class Entry(
        val type: DevModeDataType,
        val map: Map<String, String>,
        val delay: Long,
        val timeStamp: String,
        val modelId: String,
    )

    class CompletionCache(val storage: DevModeCache) {
        /**
         * Rebuilds the response from the count field and the numbered text and confidence fields.
         * Numbering starts at 1: a count of "2" reads text1, confidence1, text2 and confidence2. A
         * missing confidence becomes 1.0f, while a missing count or text throws.
         */
        fun get(req: SmlCodeCompletionRequest): Pair<Entry, SmlCodeCompletionResponse>? {
            val key = createKey(req)
            val entry = storage.get(DevModeDataType.COMPLETION, key)
            if (entry != null) {
                val count = entry.map[ATTR_COUNT]!!.toInt()
                val suggestions = ArrayList<SmlCodeCompletionSample>(count)
                for (i in 0 until count) {
                    val suffix = i + 1
                    val text = entry.map[ATTR_TEXT + suffix]!!
                    val confidence = entry.map[ATTR_CONFIDENCE + suffix]?.toFloat() ?: 1.0f
                    suggestions.add(SmlCodeCompletionSample(text, confidence, emptyList(), emptyList()))
                }
                // The rebuilt samples have empty lists, and the response's second argument is
                // null.
                return Pair(entry, SmlCodeCompletionResponse(suggestions, null))
            }
            return null
        }

        fun put(
            req: SmlCodeCompletionRequest,
            response: SmlCodeCompletionResponse,
            delay: Long
        ) {
            val suggestions = response.suggestions

            // Don't cache empty completions when auto-saving completions
            if (suggestions.isEmpty() && storage.autoSave.contains(DevModeDataType.COMPLETION)) {
                return
            }

            val map = mutableMapOf<String, String>()
            // The file path is stored for reference only; it is not part of the key.
            map[ATTR_PATH] = req.filePath
            map[ATTR_COUNT] = suggestions.size.toString()
            for (i in 0 until suggestions.size) {
                val suggestion = suggestions[i]
                val suffix = i + 1
                map[ATTR_TEXT + suffix] = suggestion.completion
                map[ATTR_CONFIDENCE + suffix] = suggestion.score.toString()
            }

            // The entry only becomes pending here; it is saved at once only if COMPLETION is in
            // autoSave.
            storage.put(DevModeDataType.COMPLETION, createKey(req), map, delay)
        }

        /**
         * Drops unsaved completions from an earlier request before a new one begins, unless
         * completions auto-save.
         */
        fun onNewCompletion() {
            storage.discardPendingUnlessSaving(DevModeDataType.COMPLETION)
        }

        /**
         * The key has a readable part and a hash. The readable part is the last 12 characters of
         * the prefix, "|", and the first 12 characters of the suffix, with newlines escaped. A
         * Murmur3 hash of the full prefix, "|" and the full suffix follows after ":". Example:
         * prefix "val x = foo" and suffix "()\nbar" give "val x = foo|()\nbar:" followed by 8 hex
         * digits, with the newline written as a backslash and n.
         */
        private fun createKey(req: SmlCodeCompletionRequest): String {
            val prefix = req.prefix
            val suffix = req.suffix
            val prefixEnd = prefix.takeLast(12)
            val suffixStart = suffix.take(12)
            val replaced = (prefixEnd + "|" + suffixStart).replace("\n", "\\n")
            return replaced + ':' + Hashing.murmur3_32_fixed().newHasher()
                .putString(prefix, Charsets.UTF_8)
                .putChar('|')
                .putString(suffix, Charsets.UTF_8)
                .hash()
        }
    }

    class ChatCache(val storage: DevModeCache) {
        /**
         * Finds the question entry, then follows "next" links until a key is missing or an entry
         * has no "next". Each entry found becomes a content item paired with its delay. Every get
         * marks the entry as accessed, so prune keeps the whole chain.
         */
        fun get(prompt: Prompt): List<Pair<Long, Content>>? {
            val key = getPromptQuestion(prompt)
            val questionKey = computeKeyString(key)
            val contents = mutableListOf<Pair<Long, Content>>()
            val question = storage.get(DevModeDataType.CHAT, questionKey)
            if (question != null) {
                // A question stored with no answers yet returns null, not an empty list.
                var next = question.map[ATTR_NEXT] ?: return null
                while (true) {
                    val entry = storage.get(DevModeDataType.CHAT, next) ?: break
                    val text = entry.map[ATTR_TEXT]
                    val content: Content
                    // Entries with a text field are answers; all other entries are function calls
                    // and must have a name.
                    if (text != null) {
                        val approved = entry.map[ATTR_VERIFIED] == "true"
                        // Citations are stored as "ACTION:url" items joined by commas. Splitting
                        // at the first colon keeps any colons inside the URL. valueOf throws on an
                        // unknown action name.
                        val citations = entry.map[ATTR_CITATIONS]?.let { citations ->
                            citations.split(",").map { sub ->
                                val index = sub.indexOf(':')
                                val action = CitationAction.valueOf(sub.substring(0, index))
                                val url = sub.substring(index + 1)
                                Citation.Web(action, url, TextRange.EMPTY_RANGE)
                            }
                        } ?: emptyList()
                        content = Content.TextContent(
                            text,
                            citations,
                            mapOf(
                                "SML_METADATA" to SmlMetadata.NONE,
                                "IS_VERIFIED_RESPONSE" to approved
                            )
                        )
                    } else {
                        val name = entry.map[ATTR_NAME]!!
                        val map = mutableMapOf<String, String>()
                        for ((k, v) in entry.map) {
                            // Arguments come back from the fields named with the arg_ prefix.
                            // Every value is a string, because putFunctionCall stored each value
                            // through toString.
                            if (k.startsWith(ATTR_ARG_PREFIX)) {
                                map[k.removePrefix(ATTR_ARG_PREFIX)] = v
                            }
                        }
                        val toolName = entry.map[ATTR_TOOL]
                        val tool = if (toolName != null) {
                            // Recreate the tool by reflection from its class name
                            val kclass = Class.forName(toolName)
                            kclass.getConstructor().newInstance() as Tool<*>
                        } else null
                        val call = Content.FunctionCall(name, map, tool)
                        val response = entry.map[ATTR_RESPONSE]
                        content = if (response != null) {
                            Content.FunctionCallResponse(call, response)
                        } else {
                            call
                        }
                    }
                    contents.add(Pair(entry.delay, content))
                    next = entry.map[ATTR_NEXT] ?: break
                }
            } else {
                return null
            }
            return contents
        }

        /**
         * Stores the question of [prompt]; the responses are chained after the returned entry.
         */
        fun putQuestion(prompt: Prompt): DevModeCache.Entry {
            assert(!storage.autoFlush)
            val map = mutableMapOf<String, String>()

            val key = getPromptQuestion(prompt)
            val q = computeKeyString(key)
            // The key is built from the stabilized text, but the stored text is the original
            // question string.
            map[ATTR_TEXT] = key
            return storage.put(DevModeDataType.CHAT, q, map, 0L)
        }

        /**
         * Returns the new tail of the chain, which the caller passes as prev for the next content.
         * Thought, signature and blob content return prev unchanged, so they are left out of the
         * chain.
         */
        fun putContent(content: Content, delay: Long, prev: DevModeCache.Entry): DevModeCache.Entry {
            val entry = when (content) {
                is Content.TextContent -> {
                    putAnswer(content, delay, prev)
                }

                is Content.FunctionCall -> {
                    putFunctionCall(content, null, delay, prev)
                }

                is Content.FunctionCallResponse -> {
                    putFunctionCall(content.call, content.response, delay, prev)
                }

                is Content.Thought, is Content.ThoughtSignature, is Content.BlobContent -> {
                    prev // Thought/Signature - not cached
                }
            }

            return entry
        }

        fun putFunctionCall(
            call: Content.FunctionCall,
            response: String?,
            delay: Long,
            prev: DevModeCache.Entry
        ): DevModeCache.Entry {
            // Store **ALL** function call interactions
            val key = newKey(prev)

            // Each argument value is stored through toString. A value that is not a string is
            // logged as a warning but still stored, and a null value becomes "null".
            val map = mutableMapOf<String, String>()
            map[ATTR_NAME] = call.name
            for ((argKey, value) in call.args) {
                if (value !is String) {
                    val myLog = Logger.getInstance(ChatCache::class.java)
                    myLog.warn("WARNING: value is not a string; type=" + value?.javaClass + " and str=" + value)
                }
                map[ATTR_ARG_PREFIX + argKey] = value.toString()
            }
            if (response != null) {
                map[ATTR_RESPONSE] = response
            }
            // The tool's class name is stored so that get can recreate the tool by reflection.
            if (call.tool != null) {
                map[ATTR_TOOL] = call.tool!!::class.java.name
            }

            return storage.put(DevModeDataType.CHAT, key, map, delay)
        }

        fun putAnswer(
            content: Content.TextContent,
            delay: Long,
            prev: DevModeCache.Entry
        ): DevModeCache.Entry {
            // A response counts as verified only when the metadata value is exactly Boolean true.
            val verified = content.metadata["IS_VERIFIED_RESPONSE"] as? Boolean == true
            val citations = content.citations

            // Only web citations are kept, in the "action:url" comma-joined form that get splits.
            val citationsList = citations
                .filterIsInstance<Citation.Web>()
                .joinToString(",", transform = { citation -> "${citation.action}:${citation.url}" })
            return putAnswer(content.text, verified, citationsList, delay, prev)
        }

        fun putAnswer(
            chunk: String,
            verified: Boolean,
            citations: String,
            delay: Long,
            prev: DevModeCache.Entry
        ): DevModeCache.Entry {
            // Links prev to this new entry before the entry itself is queued.
            val key = newKey(prev)
            val map = mutableMapOf<String, String>()
            map[ATTR_TEXT] = chunk
            // The verified and citations fields are written only when they carry something, and
            // get reads a missing field as false or empty.
            if (verified) {
                map[ATTR_VERIFIED] = "true"
            }
            if (citations.isNotBlank()) {
                map[ATTR_CITATIONS] = citations
            }
            return storage.put(DevModeDataType.CHAT, key, map, delay)
        }

        /**
         * Derives the next key by hashing the previous entry's current map, before the link is
         * added, giving "continued_" plus 8 hex digits. The key is then written into that map as
         * "next", which changes the previous entry in place.
         */
        private fun newKey(q: DevModeCache.Entry): String {
            val key = createKey("continued", q.map.toString())
            @Suppress("UNCHECKED_CAST")
            (q.map as MutableMap<String, String>)[ATTR_NEXT] = key
            return key
        }

        /**
         * The last message decides the key. A plain message gives its own chunks. A function call
         * gives the last user message, ": " and the call. A function response also includes the
         * function call just before it, when there is one. Example: [user "Fix build", call
         * readFile(path=a), response readFile: txt] gives "Fix build: readFile(path=a):readFile:
         * txt".
         */
        fun getPromptQuestion(prompt: Prompt): String {
            val messages = prompt.messages

            val message: Prompt.Message = messages.last()

            val lastUserMessage: String = messages.lastOrNull { it is Prompt.UserMessage }
                ?.let { toKey((it as Prompt.UserMessage)) } ?: ""
            if (message is Prompt.FunctionResponseMessage) {
                val previous = messages[messages.size - 2] as? Prompt.FunctionCallMessage ?: return "$lastUserMessage: ${toKey(message)}"
                return "$lastUserMessage: ${toKey(previous)}:${toKey(message)}"
            } else if (message is Prompt.FunctionCallMessage) {
                return "$lastUserMessage: ${toKey(message)}"
            } else {
                return toKey(message)
            }
        }

        /**
         * Removes the question and then each linked entry in turn, stopping at the first missing
         * key or the first entry without "next". The whole file is then rewritten from data, so
         * pending entries are not written.
         */
        fun deleteConversation(prompt: Prompt) {
            val key = getPromptQuestion(prompt)
            var question = storage.remove(computeKeyString(key))
            while (question != null) {
                val next = question.map[ATTR_NEXT] ?: break
                question = storage.remove(next)
            }
            storage.writeTo(storage.file)
        }

        /**
         * The flow is cold, so nothing is replayed until it is collected.
         */
        fun replay(behavior: DevModePlayback, conversation: List<Pair<Long, Content>>): Flow<Content> = flow {
            replayConversation(conversation, behavior)
        }

        fun onNewConversation() {
            storage.discardPendingUnlessSaving(DevModeDataType.CHAT)
        }

        /**
         * Saves and flushes pending chat entries explicitly, because putQuestion requires
         * autoFlush to be off.
         */
        fun onConversationFinished() {
            if (storage.autoSave.contains(DevModeDataType.CHAT)) {
                storage.savePending(setOf(DevModeDataType.CHAT))
                storage.flush()
            }
        }

        private fun toKey(message: Prompt.Message): String {
            return message.chunks.joinToString("\n", transform = { chunk -> chunk.toString() })
        }

        private fun toKey(message: Prompt.FunctionCallMessage): String {
            // Produces text such as "readFile(path=a,line=2)", listing the arguments in the map's
            // iteration order.
            return "" + message.name + "(" + message.args.entries.joinToString(",", transform = { (name, value) -> "$name=$value" }) + ")"
        }
        private fun toKey(message: Prompt.FunctionResponseMessage): String {
            return "" + message.name + ": " + message.response
        }

        /**
         * Returns a key for the question. The key is the lower case version of the text with
         * whitespace stripped, up to [MAX_LENGTH] characters, and ends at the project context.
         *
         * If the text exceeds [MAX_LENGTH] and has no project context, a checksum of the rest
         * is appended.
         */
        private fun computeKeyString(key: String): String {
            // Example: for "Why is X\n\nContents of a.kt ...", the project context starts at index
            // 8. The loop copies "whyisx", skips the whitespace at index 8, sees that index 8 is
            // the project context, and returns "whyisx@project".
            val s = stabilizeKey(key)
            val buf = StringBuilder(MAX_LENGTH)
            var projectContext: Int
            projectContext = s.indexOf("\n\nContents of ")
            if (projectContext == -1) {
                projectContext = s.indexOf("\n\n----- File: ")
            }
            // The checksum is added only when there is no project context. A long question that
            // has one is simply cut at MAX_LENGTH characters.
            val includeChecksum = projectContext == -1
            var length = 0
            var lowerCase = 0
            while (lowerCase < s.length) {
                val char = s[lowerCase]
                if (!char.isWhitespace()) {
                    val replaced = char.toString().lowercase()
                    buf.append(replaced)
                    if (++length == MAX_LENGTH) {
                        if (includeChecksum) {
                            val md5 = MessageDigest.getInstance("MD5")
                            // The MD5 covers the rest of the stabilized text from the current
                            // character on, written as lowercase hex after "_".
                            val bytes = s.substring(lowerCase).toByteArray(Charsets.UTF_8)
                            val checksum = md5.digest(bytes).joinToString("") { "%02x".format(it) }
                            buf.append("_$checksum")
                        }
                        break
                    }
                }
                // Stop at the project context; project file contents are left out of the key.
                if (lowerCase == projectContext) {
                    buf.append("@project")
                    break
                }
                lowerCase++
            }
            return buf.toString()
        }

        /**
         * Clear build-specific content which can change without any module impacts
         *
         * @return the stabilized key
         */
        private fun stabilizeKey(key: String): String {
            // Lines with Gradle build, configure or daemon timings are dropped, and the home
            // directory path becomes "~", so the same question keeps one key across builds and
            // machines.
            val home = System.getProperty("user.home")
            // && binds tighter than ||, so the digit check applies only to its own contains test.
            // line[0] is safe there, because contains has already shown that the line is not
            // empty.
            val lines = key.lines().filterNot { line ->
                line.startsWith("BUILD FAILED in ") ||
                        line.startsWith("BUILD SUCCESSFUL in ") ||
                        line.startsWith("CONFIGURE FAILED in ") ||
                        line.startsWith("Gradle Daemon started in ") || line.contains(" actionable tasks: ") && line[0].isDigit() ||
                        line.contains(": Executing ':") && line[0].isDigit()
            }
            return lines.joinToString("\n", transform = { line ->
                line.replace(home, "~")
            })
        }
    }

    class TransformCache(val storage: DevModeCache) {
        /**
         * Rebuilds a one-file result. A "path" field means a new file. Otherwise the edited or
         * deleted path must match one of the request's file contexts, and null is returned when
         * none matches. A missing displayQuery or newContent throws.
         */
        fun get(request: TransformRequest, refinement: String=""): Pair<Entry, TransformResult>? {
            val key = createKey(request, refinement)

            val entry = storage.get(DevModeDataType.TRANSFORM, key)
            return if (entry != null) {
                val displayQuery = entry.map["displayQuery"]!!
                val newContent = entry.map["newContent"]!!

                val path = entry.map["path"]
                val edited = entry.map["edited"]
                val deleted = entry.map["deleted"]

                val file = if (path == null) {
                    val p = edited ?: deleted!!
                    val c = request.fileContexts.find { it.file.path == p } ?: return null
                    val vf = c.file ?: return null
                    if (edited != null) {
                        ModifiedFile.EditedFile(vf, newContent, emptyList())
                    } else {
                        ModifiedFile.DeletedFile(vf)
                    }
                } else {
                    ModifiedFile.NewFile(path, newContent, emptyList())
                }
                val files = listOf(file)
                val result = TransformResult(request, displayQuery, files)
                Pair(entry, result)
            } else {
                null
            }
        }

        /**
         * Only results that modify exactly one file are cached. The file kind is recorded by which
         * field, path, edited or deleted, holds its path.
         */
        fun put(
            req: TransformRequest,
            refinement: String,
            response: TransformResult,
            delay: Long
        ) {
            val files = response.modifiedFiles
            if (files.size != 1) {
                return
            }
            val file = files.firstOrNull() ?: return
            val map = mutableMapOf<String, String>()
            map["displayQuery"] = response.displayQuery
            when (file) {
                is ModifiedFile.NewFile -> map["path"] = file.path
                is ModifiedFile.EditedFile -> map["edited"] = file.virtualFile.path
                is ModifiedFile.DeletedFile -> map["deleted"] = file.virtualFile.path
                else -> { }
            }
            map["newContent"] = file.newContent
            storage.put(DevModeDataType.TRANSFORM, createKey(req, refinement), map, delay)
        }

        fun get(
            userQuery: String,
            fileContext: FileWithSelection?,
            history: Prompt?
        ): Pair<DevModeCache.Entry, List<Content.TextContent>>? {
            // Single-text answer keyed by query, selection and history.
            val key = createKey(userQuery, fileContext, history)
            val entry = storage.get(DevModeDataType.TRANSFORM, key)
            if (entry != null) {
                val text = entry.map[ATTR_TEXT]!!
                val list = listOf(Content.TextContent(text))
                return Pair(entry, list)
            }
            return null
        }

        fun put(
            userQuery: String,
            fileContext: FileWithSelection?,
            history: Prompt?,
            result: List<Content.TextContent>,
            delay: Long
        ) {
            // Only a one-element result is cached, as its text field.
            val contents = result.first()
            if (result.size != 1) {
                // Results with several parts are joined but not cached
                Content.TextContent(result.joinToString("\n") { it.text })
                return
            }
            val map = mutableMapOf<String, String>()
            map[ATTR_TEXT] = contents.text
            val key = createKey(userQuery, fileContext, history)

            storage.put(DevModeDataType.TRANSFORM, key, map, delay)
        }

        /**
         * history must not be null. The hashed summary is the history's message chunks, the query
         * and the selected text, joined by newlines. Because the query is also the key prefix,
         * keys read as the query, "_", and a hash.
         */
        private fun createKey(
            userQuery: String,
            fileContext: FileWithSelection?,
            history: Prompt?
        ): String {
            val summary = listOf(
                listOf(
                    history!!.messages.joinToString("\n", transform = { message -> message.chunks.joinToString("\n") }),
                    userQuery, fileContext?.selected ?: ""
                ).joinToString("\n")
            ).joinToString("\n")
            return DevModeCache.createKey(userQuery, summary)
        }

        private fun createKey(
            request: TransformRequest,
            refinement: String,
        ): String {
            // Each request type supplies its own prefix: the custom query itself, or a fixed label
            // for the other types. Refinement and the file descriptions go into the hash. Code
            // integration requests throw instead of producing a key.
            val fileContexts = request.fileContexts.map(::describe).toTypedArray()
            val key = when (request) {
                is TransformRequest.DocumentElement -> {
                    DevModeCache.createKey("document", refinement, *fileContexts)
                }

                is TransformRequest.CustomTransform -> {
                    DevModeCache.createKey(request.query, refinement, *fileContexts)
                }

                is TransformRequest.GenerateComposePreviewTransform -> {
                    DevModeCache.createKey("generatecomposepreview", refinement, *fileContexts)
                }

                is TransformRequest.MultimodalPreviewTransform -> {
                    DevModeCache.createKey("multimodalpreview", refinement, *fileContexts)
                }

                is TransformRequest.IntegrateCodeBlock -> {
                    error("Code Integration not supported")
                }

                is TransformRequest.SuggestedFixTransform -> {
                    DevModeCache.createKey("generatesuggestedfix", refinement, *fileContexts)
                }
            }
            return key
        }

        fun onNewTransform() {
            storage.discardPendingUnlessSaving(DevModeDataType.TRANSFORM)
        }

        /**
         * For each caret, appends the selected text or, with no selection, the full content with
         * "|" at the caret. Example: content "abc" with the caret at offset 1 gives "a|bc", and at
         * offset 3 gives "abc|". A negative offset with no selection returns the plain content and
         * drops any earlier text. No carets gives "".
         */
        private fun describe(fileContext: FileContext): String {
            val contents = fileContext.content()
            val sb = StringBuilder()
            if (fileContext.caretInfos.isNotEmpty()) {
                for (caretInfo in fileContext.caretInfos) {
                    val offset = caretInfo.offset
                    val selection = caretInfo.selectionRange
                    if (selection != TextRange.EMPTY_RANGE) {
                        val text = contents.substring(selection.startOffset, selection.endOffset)
                        sb.append(text)
                    } else if (offset >= 0) {
                        val prefix = contents.substring(0, offset)
                        sb.append(prefix)
                        sb.append('|')
                        if (offset < contents.length) {
                            val suffix = contents.substring(offset)
                            sb.append(suffix)
                        }
                    } else {
                        return contents
                    }
                }
            }
            return sb.toString()
        }
    }

    companion object {
        /**
         * Reads the text of the first matching pending entry before saving and flushing every
         * matching pending entry. Returns null when nothing is pending or that entry has no text.
         */
        fun saveLast(types: Set<DevModeDataType>?): String? {
            val cache = storage
            val result = cache.peekPending(types)?.let { it.map[ATTR_TEXT] }
            cache.savePending(types)
            cache.flush()
            return result
        }

        /**
         * When the active provider is a DevModeModelProvider, the name of the provider it wraps is
         * used instead.
         */
        val currentModelId: String
            get() {
                val model = ModelProvider.activeModelProvider()
                return model.let {
                    if (model is DevModeModelProvider) {
                        model.modelProvider.displayName()
                    } else {
                        model.displayName()
                    }
                }
            }

        val currentTimestamp: String
            get() {
                // Local wall-clock time with second precision, in the pattern shown, so entries
                // from the same second share a timestamp.
                val pattern = "yyyy/MM/dd HH:mm:ss"
                val formatter = DateTimeFormatter.ofPattern(pattern)
                return LocalDateTime.now().format(formatter);
            }

        /**
         * The prefix stays readable and is followed by "_" and an 8-hex-digit Murmur3 hash. The
         * hash is fed the prefix and then each part, with no separators between them.
         */
        fun createKey(prefix: String, vararg parts: String): String {
            val hasher = Hashing.murmur3_32_fixed().newHasher()
            hasher.putString(prefix, Charsets.UTF_8)
            for (key in parts) {
                hasher.putString(key, Charsets.UTF_8)
            }
            return prefix + '_' + hasher.hash()
        }

        private val defaultFile: File
            get() {
                // Used only when storage is first read without having been set.
                return File(System.getProperty("user.home"), ".dev-cache.jsonl")
            }

        private var instance: DevModeCache? = null

        /**
         * Created on first read with the DataType-wide autoSave set. Setting it replaces the
         * instance used by all later callers.
         */
        var storage: DevModeCache
            get() {
                var cache = instance
                if (cache == null) {
                    cache = DevModeCache(defaultFile, DevModeDataType.autoSave)
                    instance = cache
                }
                return cache
            }
            set(value) {
                instance = value
            }

        /**
         * Each access builds a new wrapper around the current storage. A wrapper kept by a caller
         * stays tied to the storage it was built with, even if storage is replaced later.
         */
        val completionCache: CompletionCache
            get() = CompletionCache(storage)

        val chatCache: ChatCache
            get() = ChatCache(storage)

        val transformCache: TransformCache
            get() = TransformCache(storage)

        /** Key of the entry */
        private const val ATTR_KEY = "key"

        /** [DevModeDataType] that this entry represents */
        private const val ATTR_TYPE = "type"

        /** Key for text values */
        private const val ATTR_TEXT = "text"

        /** Key for completion item count */
        private const val ATTR_COUNT = "count"

        /** Key for completion confidence level */
        private const val ATTR_CONFIDENCE = "confidence"

        /** Key for path values */
        private const val ATTR_PATH = "path"

        /** Next entry key for chat entries */
        private const val ATTR_NEXT = "next"

        /** Model ID */
        private const val ATTR_MODEL_ID = "modelId"

        /** Delay it took to generate the entry */
        private const val ATTR_DELAY = "delay"

        /** Date timestamp for when this entry was created */
        private const val ATTR_TIMESTAMP = "timeStamp"

        /** Was the [Content.TextContent] verified */
        private const val ATTR_VERIFIED = "verified"

        /** [Content.TextContent] citations */
        private const val ATTR_CITATIONS = "citations"

        /** Name of [Content.FunctionCall] call */
        private const val ATTR_NAME = "name"

        /** Prefix for values for [Content.FunctionCall] arguments */
        private const val ATTR_ARG_PREFIX = "arg_"

        /** Response value for [Content.FunctionCall] */
        private const val ATTR_RESPONSE = "response"

        /** Tool name for [Content.FunctionCall]. */
        private const val ATTR_TOOL = "tool"

        /**
         * Number of non-whitespace characters a chat question key keeps before it is cut.
         */
        private const val MAX_LENGTH = 400
    }
}
