/*
 * Two-valued kind of an Android project: APP or LIBRARY.
 */
package com.android.tools.asfp.soong.graph

enum class AndroidProjectType { APP, LIBRARY }
