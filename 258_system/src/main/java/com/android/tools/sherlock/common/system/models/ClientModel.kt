/*
 * Starts a trace processor server client for a trace file and relays what happens to it.
 * loadClient wraps the owner and file in a ClientLoadRequest and passes it to load. doLoad asks
 * the project's TraceProcessorServerService to create the client, registering this model as the
 * server-process listener. The created client, status updates and server exit codes then all go to
 * this model's own Listener set.
 */
package com.android.tools.sherlock.common.system.models

import com.android.tools.sherlock.common.system.models.common.LoadableModel
import com.android.tools.sherlock.common.system.server.Client
import com.android.tools.sherlock.common.system.server.TraceProcessorServerProcess
import com.android.tools.sherlock.common.system.services.TraceProcessorServerService
import com.android.tools.sherlock.common.system.utils.Events
import com.google.common.util.concurrent.ListenableFuture
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ClientModel(private val project: Project) :
    LoadableModel<Client, ClientLoadRequest, ClientModel.Listener>(Listener::class.java),
    TraceProcessorServerProcess.Listener {
    interface Listener : Events.Listener {
        fun onClientLoaded(client: Client)

        fun onStatus(status: TraceProcessorServerProcess.TraceProcessorServerStatus)

        fun onServerExit(code: Int)
    }

    fun loadClient(owner: Disposable, file: VirtualFile) {
        load(ClientLoadRequest(owner, file))
    }

    /**
     * Fetched from the project on every access rather than stored in a field.
     */
    private val traceProcessorServerService: TraceProcessorServerService
        get() = project.getService(TraceProcessorServerService::class.java)

    override fun doLoad(source: ClientLoadRequest): ListenableFuture<Client> {
        // Passing this as the listener is what routes the server's onStatus and onServerExit calls
        // back through the overrides below.
        return traceProcessorServerService.createClient(source.owner, source.file, this)
    }

    override fun fireLoadedEvent(result: Client) {
        listeners.fire().onClientLoaded(result)
    }

    override fun onStatus(status: TraceProcessorServerProcess.TraceProcessorServerStatus) {
        listeners.fire().onStatus(status)
    }

    /**
     * The exit code is forwarded unchanged, whatever its value.
     */
    override fun onServerExit(code: Int) {
        listeners.fire().onServerExit(code)
    }
}
