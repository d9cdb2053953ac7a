// Stand-in for Android's com.android.ide.common.rendering.api.ResourceReference: a named resource of a type in a
// namespace.
package com.android.ide.common.rendering.api

data class ResourceReference(val namespace: String, val type: String, val name: String)
