// Stand-in for trace-processor's trace parsing (see Main.kt): reads a trace in the JSON trace event format
// ({"traceEvents": [...]} or a bare array; ts and dur in microseconds) into the tables of TraceDatabase:
// "M" process_name/thread_name events name processes and threads, "X" (and "B"/"E" pairs) are slices on their
// thread's track, "i"/"I" are zero-length slices, "C" events set one counter track per process, name and series.
// Keys of "metadata" go to the metadata table. Surface layers' frame events are "X" or "i" events of category
// "frame_phase" or "frame_buffer" whose args name the layer ("layer_name"), the frame ("frame_number") and, for buffer
// events, the buffer ("buffer_id"): each becomes a slice named by its frame number on the track of its layer, event name
// (and buffer), classified by the category, with the layer (and buffer) as the track's dimension args. "X" events of
// category "expected_frame_timeline" are the frames a process was expected to draw, on its "Expected Timeline" track.
package traceprocessor

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File

class TraceLoader(private val database: TraceDatabase) {
  private val upids = mutableMapOf<Long, Long>()
  private val utids = mutableMapOf<Pair<Long, Long>, Long>()
  private val threadTracks = mutableMapOf<Long, Long>()
  private val counterTracks = mutableMapOf<Pair<Long, String>, Long>()
  private val frameTracks = mutableMapOf<List<String?>, Long>()
  private val expectedTimelines = mutableMapOf<Long, Long>()
  private val openSlices = mutableMapOf<Long, ArrayDeque<Long>>()
  private var nextTrackId = 0L
  private var nextSliceId = 0L
  private var nextArgSetId = 1L

  fun load(file: File) {
    val root = JsonParser.parseString(file.readText())
    val events = if (root.isJsonArray) root.asJsonArray else root.asJsonObject.getAsJsonArray("traceEvents")
      ?: throw IllegalArgumentException("not a trace: no traceEvents")
    database.connection.autoCommit = false
    insert("INSERT INTO metadata (name, key_type, int_value, str_value) VALUES (?, 'single', NULL, ?)", "trace_type", "json")
    insert("INSERT INTO metadata (name, key_type, int_value, str_value) VALUES (?, 'single', ?, NULL)", "trace_size_bytes", file.length())
    if (root.isJsonObject) {
      root.asJsonObject.getAsJsonObject("metadata")?.entrySet()?.forEach { (key, value) ->
        insert("INSERT INTO metadata (name, key_type, int_value, str_value) VALUES (?, 'single', NULL, ?)", key, value.asString)
      }
    }
    events.map { it.asJsonObject }.sortedBy { it.long("ts") }.forEach(::event)
    database.connection.commit()
    database.connection.autoCommit = true
  }

  private fun event(e: JsonObject) {
    val pid = e.long("pid")
    val tid = e.long("tid")
    val ts = e.long("ts") * 1000
    val name = e.get("name")?.asString ?: ""
    val category = e.get("cat")?.asString
    if (category == "frame_phase" || category == "frame_buffer") {
      val dur = if (e.get("ph")?.asString == "X") e.long("dur") * 1000 else 0
      slice(pid, tid, ts, dur, e, e.arg("frame_number") ?: name, frameTrack(category, name, e.arg("layer_name") ?: "", e.arg("buffer_id")))
      return
    }
    if (category == "expected_frame_timeline") {
      slice(pid, tid, ts, e.long("dur") * 1000, e, name, expectedTimeline(pid))
      return
    }
    when (e.get("ph")?.asString) {
      "M" -> when (name) {
        "process_name" -> update("UPDATE process SET name = ?, cmdline = ? WHERE upid = ?", e.arg("name"), e.arg("name"), upid(pid))
        "thread_name" -> update("UPDATE thread SET name = ? WHERE utid = ?", e.arg("name"), utid(pid, tid))
      }
      "X" -> slice(pid, tid, ts, e.long("dur") * 1000, e, name)
      "i", "I" -> slice(pid, tid, ts, 0, e, name)
      "B" -> openSlices.getOrPut(utid(pid, tid)) { ArrayDeque() }.addLast(slice(pid, tid, ts, -1, e, name))
      "E" -> openSlices[utid(pid, tid)]?.removeLastOrNull()?.let { id ->
        update("UPDATE slice SET dur = ? - ts WHERE id = ?", ts, id)
      }
      "C" -> e.getAsJsonObject("args")?.entrySet()?.forEach { (series, value) ->
        val trackName = if (series == "value" || series == name) name else "$name $series"
        insert("INSERT INTO counter (ts, track_id, value) VALUES (?, ?, ?)", ts, counterTrack(pid, trackName), value.asDouble)
      }
    }
  }

  private fun slice(pid: Long, tid: Long, ts: Long, dur: Long, e: JsonObject, name: String, track: Long = threadTrack(utid(pid, tid))): Long {
    // Depth and parent: the enclosing slices still open on this track at ts.
    val (depth, parent) = database.connection.prepareStatement(
      "SELECT COUNT(*), MAX(id) FROM slice WHERE track_id = ? AND ts <= ? AND (dur < 0 OR ts + dur > ? OR (dur = 0 AND ts = ?))"
    ).use { q ->
      q.setLong(1, track); q.setLong(2, ts); q.setLong(3, ts); q.setLong(4, ts)
      q.executeQuery().use { it.next(); it.getLong(1) to it.getObject(2) as Number? }
    }
    val argSet = args(e.getAsJsonObject("args"))
    val id = nextSliceId++
    insert("INSERT INTO slice (id, ts, dur, track_id, category, name, depth, parent_id, arg_set_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
           id, ts, dur, track, e.get("cat")?.asString, name, depth, parent?.toLong(), argSet)
    return id
  }

  private fun threadTrack(utid: Long): Long = threadTracks.getOrPut(utid) {
    insert("INSERT INTO track (id, name, type, utid) VALUES (?, NULL, 'thread_track', ?)", nextTrackId, utid)
    nextTrackId++
  }

  private fun frameTrack(category: String, name: String, layer: String, buffer: String?): Long =
    frameTracks.getOrPut(listOf(category, name, layer, buffer)) {
      val dimensions = nextArgSetId++
      arg(dimensions, "layer_name", JsonPrimitive(layer))
      buffer?.let { arg(dimensions, "buffer_id", JsonPrimitive(it)) }
      insert("INSERT INTO track (id, name, type, classification, dimension_arg_set_id) VALUES (?, ?, 'track', ?, ?)",
             nextTrackId, name, category, dimensions)
      nextTrackId++
    }

  private fun expectedTimeline(pid: Long): Long = expectedTimelines.getOrPut(pid) {
    insert("INSERT INTO track (id, name, type, upid, classification) VALUES (?, 'Expected Timeline', 'process_track', ?, ?)",
           nextTrackId, upid(pid), "expected_frame_timeline")
    nextTrackId++
  }

  private fun args(args: JsonObject?): Long? {
    if (args == null || args.size() == 0) return null
    val id = nextArgSetId++
    args.entrySet().forEach { (key, value) -> arg(id, "args.$key", value) }
    return id
  }

  private fun arg(argSet: Long, key: String, value: JsonElement) {
    if (value.isJsonObject) return value.asJsonObject.entrySet().forEach { (k, v) -> arg(argSet, "$key.$k", v) }
    val primitive = if (value.isJsonPrimitive) value.asJsonPrimitive else null
    val isInt = primitive?.isNumber == true && value.asDouble == Math.floor(value.asDouble)
    val type = when { isInt -> "int"; primitive?.isNumber == true -> "real"; primitive?.isBoolean == true -> "bool"; else -> "string" }
    insert("INSERT INTO args (arg_set_id, flat_key, key, int_value, string_value, real_value, value_type, display_value) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
           argSet, key, key, if (isInt) value.asLong else null, if (type == "string") value.toString().trim('"') else null,
           if (type == "real") value.asDouble else null, type, if (primitive != null) value.asString else value.toString())
  }

  private fun upid(pid: Long): Long = upids.getOrPut(pid) {
    val upid = upids.size + 1L
    insert("INSERT INTO process (upid, id, pid) VALUES (?, ?, ?)", upid, upid, pid)
    upid
  }

  private fun utid(pid: Long, tid: Long): Long = utids.getOrPut(pid to tid) {
    val upid = upid(pid)
    val utid = utids.size + 1L
    insert("INSERT INTO thread (utid, id, tid, upid, is_main_thread) VALUES (?, ?, ?, ?, ?)", utid, utid, tid, upid, if (pid == tid) 1 else 0)
    utid
  }

  private fun counterTrack(pid: Long, name: String): Long = counterTracks.getOrPut(pid to name) {
    val id = nextTrackId++
    insert("INSERT INTO track (id, name, type, upid) VALUES (?, ?, 'process_counter_track', ?)", id, name, upid(pid))
    insert("INSERT INTO counter_track_info (id) VALUES (?)", id)
    id
  }

  private fun insert(sql: String, vararg values: Any?) = update(sql, *values)

  private fun update(sql: String, vararg values: Any?) {
    database.connection.prepareStatement(sql).use { statement ->
      values.forEachIndexed { i, v -> statement.setObject(i + 1, v) }
      statement.executeUpdate()
    }
  }

  private fun JsonObject.long(key: String): Long = get(key)?.takeIf { !it.isJsonNull }?.asDouble?.toLong() ?: 0L

  private fun JsonObject.arg(key: String): String? = getAsJsonObject("args")?.get(key)?.asString
}
