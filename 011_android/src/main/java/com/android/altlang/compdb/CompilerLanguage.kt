package com.android.altlang.compdb

/** Source language a compilation database entry compiles, named for the driver's `-x` kinds. */
enum class CompilerLanguage(val driverName: String) {
  /**
   * driverName is the value given to `-x`, as in `-x c++`.
   */
  C("c"),
  CPP("c++"),
}
