package com.android.tools.lightbuild.internal.api

/** How bad a reported problem is; ERROR and FATAL fail the operation. */
enum class Severity { INFO, WARNING, ERROR, FATAL }
