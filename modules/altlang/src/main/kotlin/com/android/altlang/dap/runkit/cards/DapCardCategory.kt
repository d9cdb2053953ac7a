package com.android.altlang.dap.runkit.cards

import javax.swing.Icon

/** A heading that cards are grouped under. */
data class DapCardCategory(val id: String, val title: String, val icon: Icon?)
