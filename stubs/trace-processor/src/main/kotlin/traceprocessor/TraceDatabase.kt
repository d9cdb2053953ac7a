// Stand-in for trace-processor's trace storage (see Main.kt): an in-memory SQLite database with the tables the
// viewer's queries read, named and shaped as it reads them. Times are nanoseconds.
package traceprocessor

import com.google.gapid.proto.service.Service
import java.sql.Connection
import java.sql.DriverManager
import java.sql.Types

class TraceDatabase {
  val connection: Connection = DriverManager.getConnection("jdbc:sqlite::memory:")

  init {
    connection.createStatement().use { statement -> SCHEMA.forEach { statement.execute(it) } }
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
        result = if (statement.execute(text)) readRows(statement.resultSet) else Service.QueryResult.getDefaultInstance()
      }
    }
    return result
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
    /** Splits SQL text at semicolons outside quotes, dropping empty statements. */
    fun splitStatements(sql: String): List<String> {
      val result = mutableListOf<String>()
      val current = StringBuilder()
      var quote: Char? = null
      for (c in sql) {
        when {
          quote != null -> { if (c == quote) quote = null; current.append(c) }
          c == '\'' || c == '"' -> { quote = c; current.append(c) }
          c == ';' -> { result.add(current.toString()); current.clear() }
          else -> current.append(c)
        }
      }
      result.add(current.toString())
      return result.filter { it.isNotBlank() }
    }

    val SCHEMA = listOf(
      "CREATE TABLE process (upid INTEGER PRIMARY KEY, id INTEGER, pid INTEGER, name TEXT, cmdline TEXT, start_ts INTEGER, end_ts INTEGER, parent_upid INTEGER, uid INTEGER, android_appid INTEGER, arg_set_id INTEGER)",
      "CREATE TABLE thread (utid INTEGER PRIMARY KEY, id INTEGER, tid INTEGER, name TEXT, upid INTEGER, start_ts INTEGER, end_ts INTEGER, is_main_thread INTEGER)",
      "CREATE TABLE track (id INTEGER PRIMARY KEY, name TEXT, type TEXT, utid INTEGER, upid INTEGER, parent_id INTEGER, classification TEXT, dimension_arg_set_id INTEGER)",
      "CREATE VIEW thread_track AS SELECT id, name, type, utid, parent_id FROM track WHERE utid IS NOT NULL",
      "CREATE VIEW process_track AS SELECT id, name, type, upid, parent_id FROM track WHERE upid IS NOT NULL AND type = 'process_track'",
      "CREATE TABLE counter_track_info (id INTEGER PRIMARY KEY, unit TEXT, description TEXT)",
      "CREATE VIEW counter_track AS SELECT t.id, t.name, t.type, t.upid, t.parent_id, i.unit, i.description FROM track t JOIN counter_track_info i USING (id)",
      "CREATE VIEW process_counter_track AS SELECT * FROM counter_track WHERE upid IS NOT NULL",
      "CREATE TABLE slice (id INTEGER PRIMARY KEY, ts INTEGER, dur INTEGER, track_id INTEGER, category TEXT, name TEXT, depth INTEGER, parent_id INTEGER, arg_set_id INTEGER, thread_ts INTEGER, thread_dur INTEGER)",
      "CREATE TABLE counter (id INTEGER PRIMARY KEY, ts INTEGER, track_id INTEGER, value REAL, arg_set_id INTEGER)",
      "CREATE TABLE args (id INTEGER PRIMARY KEY, arg_set_id INTEGER, flat_key TEXT, key TEXT, int_value INTEGER, string_value TEXT, real_value REAL, value_type TEXT, display_value TEXT)",
      "CREATE TABLE metadata (id INTEGER PRIMARY KEY, name TEXT, key_type TEXT, int_value INTEGER, str_value TEXT)",
      "CREATE TABLE flow (id INTEGER PRIMARY KEY, slice_out INTEGER, slice_in INTEGER, arg_set_id INTEGER)",
      "CREATE TABLE sched (id INTEGER PRIMARY KEY, ts INTEGER, dur INTEGER, cpu INTEGER, utid INTEGER, end_state TEXT, priority INTEGER)",
      "CREATE TABLE thread_state (id INTEGER PRIMARY KEY, ts INTEGER, dur INTEGER, cpu INTEGER, utid INTEGER, state TEXT, io_wait INTEGER, blocked_function TEXT, waker_utid INTEGER)",
      "CREATE TABLE cpu (id INTEGER PRIMARY KEY, cpu INTEGER, cluster_id INTEGER, processor TEXT)",
      "CREATE VIEW sched_slice AS SELECT * FROM sched",
      "CREATE VIEW trace_bounds AS SELECT COALESCE(MIN(ts), 0) AS start_ts, COALESCE(MAX(end_ts), 0) AS end_ts FROM " +
        "(SELECT ts, ts + MAX(dur, 0) AS end_ts FROM slice UNION ALL SELECT ts, ts AS end_ts FROM counter)",
    )
  }
}
