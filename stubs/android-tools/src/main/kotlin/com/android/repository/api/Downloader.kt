// Stand-in for the SDK repository library's com.android.repository.api.Downloader.
package com.android.repository.api

interface Downloader
