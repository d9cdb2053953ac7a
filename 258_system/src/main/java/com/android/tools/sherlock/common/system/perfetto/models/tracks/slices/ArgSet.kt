/*
 * Loads one Perfetto arg set into an immutable key-to-value map and offers typed lookups on it.
 * The companion get puts the arg set id into an args query, runs it on the query engine and
 * converts the rows with of when the future completes.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.collect.ImmutableMap
import com.google.common.util.concurrent.ListenableFuture

class ArgSet(private val data: Map<String, Any>) {

  val isEmpty: Boolean
    get() = data.isEmpty()

  val size: Int
    get() = data.size

  fun getKeys(): Iterable<String> = data.keys

  fun getEntries(): Iterable<Map.Entry<String, Any>> = data.entries

  operator fun get(key: String): Any? {
    return data[key]
  }

  fun getString(key: String): String? {
    // Yields null both for a missing key and for a key whose value is a Long or Double.
    return get(key) as? String
  }

  companion object {
    val EMPTY: ArgSet = ArgSet(mapOf())

    private fun of(res: QueryEngine.Result): ArgSet {
      // A result with no rows reuses the shared EMPTY instance.
      if (res.numRows == 0) {
        return EMPTY
      }
      // Use ImmutableMap.Builder to throw an error if there are duplicate keys.
      val builder: ImmutableMap.Builder<String, Any> = ImmutableMap.builder()
      // Each row's value type is chosen by the first non-null column: int_value gives a Long, else
      // real_value a Double, else string_value.
      res.forEachRow { _, r ->
        if (!r.isNull(1)) {
          builder.put(r.getString(0), r.getLong(1))
        } else if (!r.isNull(2)) {
          builder.put(r.getString(0), r.getDouble(2))
        } else {
          builder.put(r.getString(0), r.getString(3))
        }
      }
      val map = builder.build()
      return ArgSet(map)
    }

    operator fun get(qe: QueryEngine, argSetId: Long): ListenableFuture<ArgSet> {
      val future: ListenableFuture<QueryEngine.Result> = qe.query(argsSql(argSetId))
      return MoreFutures.transform(future) { of(it) }
    }

    private fun argsSql(id: Long): String {
      return """SELECT key, int_value, real_value, string_value FROM args WHERE arg_set_id = $id"""
    }
  }
}
