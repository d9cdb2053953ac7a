// Stand-in for Android's com.android.projectmodel.RecursiveResourceFolder: a resource folder with all it holds.
package com.android.projectmodel

import com.android.ide.common.util.PathString

data class RecursiveResourceFolder(val root: PathString)
