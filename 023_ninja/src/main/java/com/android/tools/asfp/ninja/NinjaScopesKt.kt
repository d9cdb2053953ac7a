package com.android.tools.asfp.ninja

import java.util.HashSet

// Per-thread set of (scope, name) bindings currently being expanded.
@JvmField
internal val RESOLVING: ThreadLocal<HashSet<ResolvingKey>> = ThreadLocal.withInitial { HashSet<ResolvingKey>() }
