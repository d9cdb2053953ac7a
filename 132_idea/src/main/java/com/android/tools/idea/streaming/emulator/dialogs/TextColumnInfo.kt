package com.android.tools.idea.streaming.emulator.dialogs

import com.intellij.util.ui.ColumnInfo

/** A table column showing a text of each item. */
abstract class TextColumnInfo<T>(name: String) : ColumnInfo<T, String>(name) {
  abstract override fun valueOf(item: T): String
}
