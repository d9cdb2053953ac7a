// Stand-in for the Android tools' com.android.ide.common.sdk.LoadStatus: how far a download has come.
package com.android.ide.common.sdk

enum class LoadStatus { LOADING, LOADED, FAILED }
