package com.android.tools.asfp.soong

import com.squareup.moshi.JsonReader

/**
 * Reads a JSON array of strings in order, and an empty array gives an empty list.
 */
fun JsonReader.stringList(): List<String> {
    val r = mutableListOf<String>()
    beginArray()
    while (hasNext()) {
        val s = nextString()
        r.add(s)
    }
    endArray()
    return r
}

/** Reads a JSON object, calling [block] once per entry while the reader is positioned at its name. */
fun JsonReader.forEachEntry(block: () -> Unit) {
    beginObject()
    while (hasNext()) {
        // block must consume both the name and its value, or hasNext never advances.
        block()
    }
    endObject()
}
