package com.android.studio.ml.bot.parse

/** The name of the first element of this XML text (after any prolog and comments), or null. */
internal fun String.firstTag(): String? = Regex("<([A-Za-z_][\\w.:-]*)").find(replace(Regex("<!--.*?-->|<\\?.*?\\?>", RegexOption.DOT_MATCHES_ALL), ""))?.groupValues?.get(1)
