// Stand-in for the IDE's com.android.tools.idea.sdk.StudioDownloader (downloads for the SDK manager).
package com.android.tools.idea.sdk

import com.android.repository.api.Downloader

class StudioDownloader : Downloader
