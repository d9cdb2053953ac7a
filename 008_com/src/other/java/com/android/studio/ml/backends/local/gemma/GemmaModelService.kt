package com.android.studio.ml.backends.local.gemma

import com.android.studio.ml.modelproviders.data.ModelDataStateManager
import com.android.studio.ml.modelproviders.data.ProviderData
import com.android.studio.ml.modelproviders.data.ProviderType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.NioFiles
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Application service managing the lifecycle and status of local Gemma models.
 *
 * Exposes models as a single StateFlow map keyed by [LocalGemmaModel], with
 * [ModelStatus] per-model. Model files are checked on disk periodically and failed
 * downloads are retried a limited number of times.
 */
@Service(Service.Level.APP)
class GemmaModelService(
    private val coroutineScope: CoroutineScope
) {
    internal val _modelStates = MutableStateFlow<Map<LocalGemmaModel, ModelStatus>>(emptyMap())

    /** Emits map of model to ModelStatus.
     *  Service updates this map while its coroutine scope is active
     */
    val modelStates: StateFlow<Map<LocalGemmaModel, ModelStatus>> = _modelStates.asStateFlow()
    private val downloadJobs = ConcurrentHashMap<LocalGemmaModel, Job>()
    internal var downloader: Downloader = Downloader()

    init {
        // Ensure all models exist in the map
        val initialStates = LocalGemmaModel.entries.associateWith { ModelStatus.NotDownloaded }
        // Every model gets an entry, so status lookups find a value from the start.
        _modelStates.value = initialStates

        // Periodically check model files on disk and update status
        // Retry downloads that ended in an error
        coroutineScope.launch {
            while (isActive) {
                try {
                    // With no Gemma provider configured, the cycle does nothing and all statuses
                    // stay unchanged.
                    gemmaSetting()?.let { gemmaProviderData ->
                        for (model in LocalGemmaModel.entries) {
                            // Check file presence and update status
                            val status = modelFilesStatus(model, gemmaProviderData)
                            if (status != null) {
                                _modelStates.update { it + (model to status) }
                            }
                            refreshDownloadJob(model, gemmaProviderData)
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrow cancellation so the loop ends with the service scope. Any other
                    // failure only skips this cycle, and polling continues.
                    throw e
                } catch (_: Exception) {
                    // continue
                }
                delay(5000.milliseconds)
            }
        }
    }

    /**
     * Returns the desired model status based on file presence if there is no
     * recent action here that could have been conflicting.
     * Returns null if action here should be postponed to respect user interactions.
     */
    private fun modelFilesStatus(
        model: LocalGemmaModel,
        gemmaProviderData: ProviderData.GemmaProviderData
    ): ModelStatus? {
        val modelDir = modelDir(model, gemmaProviderData)
        val allFilesPresent = model.files.all { fileName ->
            modelDir.resolve(fileName).exists()
        }
        return when {
            allFilesPresent -> ModelStatus.Ready
            // When all files exist the model is Ready whatever its current status. Otherwise a
            // Downloading or Error status is kept, so this loop neither interrupts a running
            // download nor erases the attempt count that the retry logic reads.
            _modelStates.value[model] is ModelStatus.Downloading -> null
            _modelStates.value[model] is ModelStatus.Error -> null
            else -> ModelStatus.NotDownloaded
        }
    }

    fun enqueueDownload(model: LocalGemmaModel) {
        // Without Gemma provider settings the request is ignored.
        val data = gemmaSetting() ?: return
        startDownloadJob(model, data, 0)
    }

    fun getModelStatus(model: LocalGemmaModel): ModelStatus {
        return _modelStates.value[model] ?: ModelStatus.NotDownloaded
    }

    private fun refreshDownloadJob(model: LocalGemmaModel,
                                   gemmaProviderData: ProviderData.GemmaProviderData) {
        // Re-enqueue if status is error and attempts are less than 3
        val currentStatus = getModelStatus(model)
        // The first download is attempt 0, and retries run as attempts 1, 2 and 3. That allows at
        // most four tries, at least one 5-second cycle apart. An Error with attemptNumber 3 is
        // left as it is.
        if (currentStatus is ModelStatus.Error && currentStatus.attemptNumber < 3) {
            startDownloadJob(model, gemmaProviderData, currentStatus.attemptNumber + 1)
        }
    }

    private fun startDownloadJob(model: LocalGemmaModel,
                                 gemmaProviderData: ProviderData.GemmaProviderData,
                                 attempt: Int) {
        val currentStatus = _modelStates.value[model]
        if (currentStatus is ModelStatus.Downloading) {
            return
        }
        // Set Downloading before launching so that repeated calls and the polling loop see the job
        // as started. Progress restarts at 0 for every attempt.
        _modelStates.update { it + (model to ModelStatus.Downloading(0L)) }
        downloadJobs[model] = coroutineScope.launch(Dispatchers.IO) {
            try {
                val modelDir = modelDir(model, gemmaProviderData)
                if (!modelDir.exists()) Files.createDirectories(modelDir)
                var alreadyDownloadedBytes = 0L
                for (fileName in model.files) {
                    if (!isActive) break // coroutine cancelled
                    val fileUrl = model.downloadUrlBase + fileName + "?download=true"
                    val targetFile = modelDir.resolve(fileName)
                    targetFile.parent?.let { Files.createDirectories(it) }
                    val fileDownloadedBytes = downloader.downloadFully(fileUrl, targetFile) { bytesDownloaded ->
                        // Update progress, calculating with bytes downloaded so far
                        _modelStates.update {
                            // Progress is cumulative across files. If the first file took 100
                            // bytes and the second has reported 30 so far, the status shows 130.
                            it + (model to ModelStatus.Downloading(
                                alreadyDownloadedBytes + bytesDownloaded))
                        }
                    }
                    alreadyDownloadedBytes += fileDownloadedBytes
                }
                // After cancelDownload the status is already NotDownloaded, and this check keeps
                // it from being overwritten with Ready.
                if (isActive) {
                    _modelStates.update { it + (model to ModelStatus.Ready) }
                }
            } catch (e: Exception) {
                // Rethrow cancellation so a cancelled download is never recorded as an Error or
                // retried.
                if (e is CancellationException) throw e
                // Log and mark the model as failed for this attempt
                val logger = Logger.getInstance(CoroutineScope::class.java)
                logger.warn("Failed to download model files", e)
                _modelStates.update {
                    it + (model to ModelStatus.Error(e.message ?: "Unknown error", attempt))
                }
            } finally {
                // Remove the finished job so later cancel or delete calls do not target it.
                downloadJobs.remove(model)
            }
        }
    }

    fun cancelDownload(model: LocalGemmaModel) {
        downloadJobs[model]?.cancel()
        // The status changes at once without waiting for the job to stop.
        _modelStates.update { it + (model to ModelStatus.NotDownloaded) }
    }

    fun deleteModelFiles(model: LocalGemmaModel) {
        coroutineScope.launch(Dispatchers.IO) {
            // Cancel any active download
            downloadJobs[model]?.cancelAndJoin()

            // Delete model directory
            val stateManager = ModelDataStateManager.getInstance()
            val details = stateManager.loadState().firstOrNull { it.providerType == ProviderType.GEMMA }
            val gemmaData = details?.providerData as? ProviderData.GemmaProviderData
            // A null storageLocation deletes from the default location that modelDir falls back to.
            if (gemmaData != null) {
                val modelDir = modelDir(model, gemmaData)
                NioFiles.deleteRecursively(modelDir)
                _modelStates.update { it + (model to ModelStatus.NotDownloaded) }
            }
        }
    }

    private fun gemmaSetting(): ProviderData.GemmaProviderData? {
        val current = ModelDataStateManager.getInstance().loadState()
        val details = current.firstOrNull { it.providerType == ProviderType.GEMMA }
        return details?.providerData as? ProviderData.GemmaProviderData
    }

    private fun modelDir(model: LocalGemmaModel, gemmaProviderData: ProviderData.GemmaProviderData): Path {
        val location = gemmaProviderData.storageLocation.let {
            // A null or blank location falls back to DEFAULT_STORAGE_LOCATION.
            if (it.isNullOrBlank()) DEFAULT_STORAGE_LOCATION else it
        }
        return Path.of(location, model.directory)
    }

    companion object {
        fun getInstance(): GemmaModelService = service()
    }
}
