/*
 * Map key that pairs a name with a scope, comparing scopes by reference rather than equals, and
 * hashes with identityHashCode to match.
 */
package com.android.tools.asfp.ninja

internal class ResolvingKey(val scope: NinjaScope, val name: String) {
    override fun equals(other: Any?): Boolean = other is ResolvingKey && other.scope === scope && other.name == name

    override fun hashCode(): Int = 31 * System.identityHashCode(scope) + name.hashCode()
}
