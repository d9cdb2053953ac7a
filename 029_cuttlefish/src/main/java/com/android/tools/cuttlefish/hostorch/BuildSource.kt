/*
 * Empty type with no fields; CVD uses it for its build source.
 */
package com.android.tools.cuttlefish.hostorch

class BuildSource
