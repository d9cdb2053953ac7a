// Stand-in for trace-processor's trace storage (see Main.kt): an in-memory SQLite database with the tables the
// viewer's queries read, named and shaped as it reads them. Times are nanoseconds.
package traceprocessor

import com.google.gapid.proto.service.Service
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Types
import org.sqlite.Function

class TraceDatabase {
  val connection: Connection = DriverManager.getConnection("jdbc:sqlite::memory:")

  init {
    connection.createStatement().use { statement -> SCHEMA.forEach { statement.execute(it) } }
    Function.create(connection, "EXTRACT_ARG", ExtractArg(), 2)
  }

  /** trace-processor's EXTRACT_ARG(arg_set_id, key): the value of the arg of that key in the set, else NULL. */
  private inner class ExtractArg : Function() {
    override fun xFunc() {
      if (value_type(0) == SQLITE_NULL) return result()
      connection.prepareStatement("SELECT int_value, string_value, real_value FROM args WHERE arg_set_id = ? AND key = ?").use { q ->
        q.setLong(1, value_long(0))
        q.setString(2, value_text(1))
        q.executeQuery().use { rows ->
          when {
            !rows.next() -> result()
            rows.getObject(1) != null -> result(rows.getLong(1))
            rows.getObject(2) != null -> result(rows.getString(2))
            rows.getObject(3) != null -> result(rows.getDouble(3))
            else -> result()
          }
        }
      }
    }
  }

  /**
   * Runs [sql], one statement after another, and answers the last one's rows. `INCLUDE PERFETTO MODULE`
   * statements name trace-processor's bundled SQL libraries; here their tables are part of the schema, so
   * they do nothing.
   */
  @Synchronized
  fun query(sql: String): Service.QueryResult {
    val statements = splitStatements(sql).filterNot { it.trim().startsWith("INCLUDE PERFETTO MODULE", ignoreCase = true) }
    var result = Service.QueryResult.getDefaultInstance()
    connection.createStatement().use { statement ->
      for (text in statements) {
        val sqlite = virtualTable(text) ?: continue
        result = if (statement.execute(sqlite)) readRows(statement.resultSet) else Service.QueryResult.getDefaultInstance()
      }
    }
    return result
  }

  /** The window tables made (rows (ts, dur, quantum_ts), remade when their bounds are set) and the span views. */
  private val windowTables = mutableSetOf<String>()
  private val spanViews = mutableSetOf<String>()

  /**
   * [text] as SQLite runs it: trace-processor's virtual tables become plain ones. A `window` table becomes a
   * table of (ts, dur, quantum_ts) rows, one per quantum of the bounds its UPDATE sets (one row for quantum 0);
   * a `span_join(A [PARTITIONED c], B [PARTITIONED c])` table becomes a view of the overlaps of A's and B's
   * intervals (equal in c when partitioned), with the other columns of both. Null when the statement is done here.
   */
  private fun virtualTable(text: String): String? {
    val sql = text.trim()
    WINDOW.matchEntire(sql)?.let { m ->
      windowTables += m.groupValues[1]
      return "CREATE TABLE ${m.groupValues[1]} (ts INTEGER, dur INTEGER, quantum_ts INTEGER)"
    }
    WINDOW_BOUNDS.matchEntire(sql)?.takeIf { it.groupValues[1] in windowTables }?.let { m ->
      val (name, start, dur, quantum) = m.destructured
      fillWindow(name, start.toLong(), dur.toLong(), quantum.toLong())
      return null
    }
    SPAN_JOIN.matchEntire(sql)?.let { m ->
      spanViews += m.groupValues[1]
      return spanJoinView(m.groupValues[1], m.groupValues[2])
    }
    DROP_TABLE.matchEntire(sql)?.takeIf { it.groupValues[1] in spanViews }?.let { return "DROP VIEW IF EXISTS ${it.groupValues[1]}" }
    return text
  }

  private fun fillWindow(name: String, start: Long, dur: Long, quantum: Long) {
    connection.createStatement().use { it.execute("DELETE FROM $name") }
    connection.prepareStatement("INSERT INTO $name (ts, dur, quantum_ts) VALUES (?, ?, ?)").use { insert ->
      val buckets = if (quantum <= 0) 1 else minOf(MAX_WINDOW_ROWS, (dur + quantum - 1) / quantum)
      for (i in 0 until buckets) {
        val step = if (quantum <= 0) dur else quantum
        insert.setLong(1, start + i * step)
        insert.setLong(2, minOf(step, start + dur - (start + i * step)))
        insert.setLong(3, i)
        insert.addBatch()
      }
      insert.executeBatch()
    }
  }

  private fun spanJoinView(name: String, spec: String): String {
    val sides = spec.split(',').map { it.trim().split(Regex("\\s+")) }
    require(sides.size == 2) { "span_join takes two tables: $spec" }
    val (left, right) = sides.map { it[0] }
    // Only one partition column is used, taken from the first side that names one, and it is
    // matched on both sides; trace processor's span_join also accepts one partitioned and one
    // unpartitioned table, applying the unpartitioned table's spans to every partition.
    val partition = sides.firstNotNullOfOrNull { side -> side.getOrNull(2)?.takeIf { side.getOrNull(1).equals("PARTITIONED", true) } }
    fun columns(table: String) = connection.createStatement().use { st ->
      st.executeQuery("SELECT * FROM $table LIMIT 0").use { rs -> (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) } }
    }
    val leftColumns = columns(left).filter { it != "ts" && it != "dur" }
    val rightColumns = columns(right).filter { it != "ts" && it != "dur" && it !in leftColumns }
    val select = (leftColumns.map { "a.$it AS $it" } + rightColumns.map { "b.$it AS $it" }).joinToString("") { ", $it" }
    val partitionJoin = partition?.let { " AND a.$it = b.$it" }.orEmpty()
    return "CREATE VIEW $name AS SELECT MAX(a.ts, b.ts) AS ts, MIN(a.ts + a.dur, b.ts + b.dur) - MAX(a.ts, b.ts) AS dur$select " +
      "FROM $left a JOIN $right b ON a.ts < b.ts + b.dur AND b.ts < a.ts + a.dur$partitionJoin"
  }

  private fun readRows(rows: java.sql.ResultSet): Service.QueryResult = rows.use {
    val meta = rows.metaData
    val columns = (1..meta.columnCount).map { Service.QueryColumn.newBuilder().setName(meta.getColumnLabel(it)) }
    var count = 0L
    while (rows.next()) {
      count++
      for (i in columns.indices) {
        val cell = Service.QueryCell.newBuilder()
        when (val value = rows.getObject(i + 1)) {
          null -> cell.setNull(true)
          is Int, is Long, is Short, is Byte -> cell.setLong((value as Number).toLong())
          is Float, is Double -> cell.setDouble((value as Number).toDouble())
          is ByteArray -> cell.setBytes(com.google.protobuf.ByteString.copyFrom(value))
          else -> if (meta.getColumnType(i + 1) == Types.INTEGER && value is Number) cell.setLong(value.toLong())
                  else cell.setString(value.toString())
        }
        columns[i].addCells(cell)
      }
    }
    Service.QueryResult.newBuilder().setNumRows(count).addAllColumns(columns.map { it.build() }).build()
  }

  companion object {
    private val WINDOW = Regex("CREATE VIRTUAL TABLE (\\w+) USING window", RegexOption.IGNORE_CASE)
    private val WINDOW_BOUNDS =
      Regex("UPDATE (\\w+) SET window_start = (-?\\d+), window_dur = (\\d+), quantum = (\\d+) WHERE rowid = 0", RegexOption.IGNORE_CASE)
    private val SPAN_JOIN = Regex("CREATE VIRTUAL TABLE (\\w+) USING span_join\\((.+)\\)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val DROP_TABLE = Regex("DROP TABLE IF EXISTS (\\w+)", RegexOption.IGNORE_CASE)
    private const val MAX_WINDOW_ROWS = 100_000L
    private const val SQLITE_NULL = 5

    /** Splits SQL text at semicolons outside quotes and `--` comments, dropping empty statements. */
    fun splitStatements(sql: String): List<String> {
      val result = mutableListOf<String>()
      val current = StringBuilder()
      var quote: Char? = null
      var comment = false
      for (c in sql) {
        when {
          comment -> { if (c == '\n') comment = false; current.append(c) }
          quote != null -> { if (c == quote) quote = null; current.append(c) }
          c == '-' && current.endsWith('-') -> { comment = true; current.append(c) }
          c == '\'' || c == '"' -> { quote = c; current.append(c) }
          c == ';' -> { result.add(current.toString()); current.clear() }
          else -> current.append(c)
        }
      }
      result.add(current.toString())
      return result.filter { it.isNotBlank() }
    }

    /**
     * trace_bounds here spans only the slice and counter rows, whereas trace processor's covers
     * every event of the trace.
     */
    val SCHEMA = listOf(
      "CREATE TABLE process (upid INTEGER PRIMARY KEY, id INTEGER, pid INTEGER, name TEXT, cmdline TEXT, start_ts INTEGER, end_ts INTEGER, parent_upid INTEGER, uid INTEGER, android_appid INTEGER, arg_set_id INTEGER)",
      "CREATE TABLE thread (utid INTEGER PRIMARY KEY, id INTEGER, tid INTEGER, name TEXT, upid INTEGER, start_ts INTEGER, end_ts INTEGER, is_main_thread INTEGER)",
      "CREATE TABLE track (id INTEGER PRIMARY KEY, name TEXT, type TEXT, utid INTEGER, upid INTEGER, parent_id INTEGER, classification TEXT, dimension_arg_set_id INTEGER)",
      "CREATE VIEW thread_track AS SELECT id, name, type, utid, parent_id FROM track WHERE utid IS NOT NULL",
      "CREATE VIEW process_track AS SELECT id, name, type, upid, parent_id FROM track WHERE upid IS NOT NULL AND type = 'process_track'",
      "CREATE TABLE counter_track_info (id INTEGER PRIMARY KEY, unit TEXT, description TEXT)",
      "CREATE VIEW counter_track AS SELECT t.id, t.name, t.type, t.upid, t.parent_id, i.unit, i.description FROM track t JOIN counter_track_info i USING (id)",
      "CREATE VIEW process_counter_track AS SELECT * FROM counter_track WHERE upid IS NOT NULL",
      "CREATE TABLE slice (id INTEGER PRIMARY KEY, ts INTEGER, dur INTEGER, track_id INTEGER, category TEXT, name TEXT, depth INTEGER, parent_id INTEGER, arg_set_id INTEGER, thread_ts INTEGER, thread_dur INTEGER, slice_id INTEGER GENERATED ALWAYS AS (id) VIRTUAL)",
      "CREATE TABLE counter (id INTEGER PRIMARY KEY, ts INTEGER, track_id INTEGER, value REAL, arg_set_id INTEGER)",
      "CREATE TABLE args (id INTEGER PRIMARY KEY, arg_set_id INTEGER, flat_key TEXT, key TEXT, int_value INTEGER, string_value TEXT, real_value REAL, value_type TEXT, display_value TEXT)",
      "CREATE TABLE metadata (id INTEGER PRIMARY KEY, name TEXT, key_type TEXT, int_value INTEGER, str_value TEXT)",
      "CREATE TABLE flow (id INTEGER PRIMARY KEY, slice_out INTEGER, slice_in INTEGER, arg_set_id INTEGER)",
      "CREATE TABLE sched (id INTEGER PRIMARY KEY, ts INTEGER, dur INTEGER, cpu INTEGER, utid INTEGER, end_state TEXT, priority INTEGER)",
      "CREATE TABLE thread_state (id INTEGER PRIMARY KEY, ts INTEGER, dur INTEGER, cpu INTEGER, utid INTEGER, state TEXT, io_wait INTEGER, blocked_function TEXT, waker_utid INTEGER)",
      "CREATE TABLE cpu (id INTEGER PRIMARY KEY, cpu INTEGER, cluster_id INTEGER, processor TEXT)",
      "CREATE VIEW sched_slice AS SELECT * FROM sched",
      "CREATE VIEW expected_frame_timeline_slice AS SELECT s.*, t.upid FROM slice s JOIN track t ON s.track_id = t.id " +
        "WHERE t.classification = 'expected_frame_timeline'",
      "CREATE VIEW trace_bounds AS SELECT COALESCE(MIN(ts), 0) AS start_ts, COALESCE(MAX(end_ts), 0) AS end_ts FROM " +
        "(SELECT ts, ts + MAX(dur, 0) AS end_ts FROM slice UNION ALL SELECT ts, ts AS end_ts FROM counter)",
    )
  }
}
