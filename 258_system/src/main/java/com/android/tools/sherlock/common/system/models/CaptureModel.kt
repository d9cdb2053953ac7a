/*
 * Loads a capture file through the server client and reports the result to listeners. loadCapture
 * hands the file to the generic load, doLoad asks the client to load it by its path string, and
 * fireLoadedEvent passes the resulting Path.Capture to each Listener's onCaptureLoaded.
 */
package com.android.tools.sherlock.common.system.models

import com.android.tools.sherlock.common.system.models.common.LoadableModel
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.utils.Events
import com.google.common.util.concurrent.ListenableFuture
import com.google.gapid.proto.service.path.Path
import java.io.File

class CaptureModel(private val client: Client) :
    LoadableModel<Path.Capture, File, CaptureModel.Listener>(Listener::class.java) {
    interface Listener : Events.Listener {
        fun onCaptureLoaded(capture: Path.Capture)
    }

    fun loadCapture(file: File) {
        load(file)
    }

    /**
     * Sends File.path, the path string exactly as the File was built, so a relative path is not
     * made absolute here.
     */
    override fun doLoad(source: File): ListenableFuture<Path.Capture> =
        client.loadCapture(source.path)

    override fun fireLoadedEvent(result: Path.Capture) {
        listeners.fire().onCaptureLoaded(result)
    }
}
