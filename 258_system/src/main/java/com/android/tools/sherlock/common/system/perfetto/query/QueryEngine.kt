package com.android.tools.sherlock.common.system.perfetto.query

import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Runs Perfetto SQL on one loaded trace [file]. Results arrive as futures; a query that the trace
 * processor rejects fails its future with a [QueryFailedException].
 */
interface QueryEngine {
  val project: Project

  val file: VirtualFile

  fun query(sql: String): ListenableFuture<Result>

  /** Runs [sqls] one after another; the future holds the last one's result. */
  fun queries(vararg sqls: String): ListenableFuture<Result>

  /** The rows of one query, column by column. Cells hold Long, Double, String, ByteArray or null. */
  class Result(val columnNames: List<String>, private val columns: List<List<Any?>>, val numRows: Int) {
    fun getValue(row: Int, column: Int): Any? = columns[column][row]

    fun getRow(row: Int): Row = Row(this, row)

    /** The cell as a Long, or [defaultValue] when the row does not exist or the cell is null. */
    /** The text in [column] of [row]; empty for NULL. */
    fun getString(row: Int, column: Int): String = getRow(row).getString(column)

    fun getLong(row: Int, column: Int, defaultValue: Long = 0): Long =
      if (row !in 0 until numRows || getValue(row, column) == null) defaultValue else getRow(row).getLong(column)

    fun forEachRow(action: (Int, Row) -> Unit) {
      for (i in 0 until numRows) action(i, getRow(i))
    }

    companion object {
      @JvmField val EMPTY = Result(emptyList(), emptyList(), 0)
    }
  }

  /** One row of a [Result]; numeric getters read a null cell as 0. */
  class Row(private val result: Result, val index: Int) {
    fun isNull(column: Int): Boolean = result.getValue(index, column) == null

    fun getLong(column: Int): Long =
      when (val value = result.getValue(index, column)) {
        null -> 0L
        is Number -> value.toLong()
        else -> value.toString().toLong()
      }

    fun getInt(column: Int): Int = getLong(column).toInt()

    fun getDouble(column: Int): Double =
      when (val value = result.getValue(index, column)) {
        null -> 0.0
        is Number -> value.toDouble()
        else -> value.toString().toDouble()
      }

    fun getString(column: Int): String =
      when (val value = result.getValue(index, column)) {
        null -> ""
        is ByteArray -> String(value)
        else -> value.toString()
      }
  }
}
