package com.android.studio.ml.util

/** This text cut to at most [maxLength] characters (the name 009's chunks call [truncate] by). */
fun String.ellipsize(maxLength: Int): String = truncate(maxLength)
