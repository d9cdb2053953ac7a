/*
 * Keeps a sync snapshot in memory and on disk under one storage directory. Alongside it sit an
 * older state file, a DAP targets database and two text-backed stores. Both cached values load
 * lazily from their JSON files on first read or write, and a missing or unreadable file yields
 * null. Each successful save writes the snapshot atomically, caches it and deletes the legacy
 * state, while reset clears both caches and deletes all three files.
 */
package com.android.tools.asfp.sync

import com.android.tools.asfp.debug.dap.soong.SoongModuleResolver
import com.android.tools.asfp.soong.SoongIdeaProject
import com.android.tools.asfp.soong.writeAtomically
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.readText

/**
 * Persists the sync snapshot, legacy sync state and related files under [storageDir].
 */
class SoongSyncStorage(val storageDir: Path) {
  val snapshotPath: Path = storageDir.resolve("snapshot.json")
  val legacyStatePath: Path = storageDir.resolve("state.json")

  /** Database file for DAP target lookups. */
  val dapTargetsDbPath: Path = storageDir.resolve(SoongModuleResolver.DB_FILE_NAME)

  val requestedModules: RequestedModulesStore = RequestedModulesStore(storageDir.resolve("requested.txt"))
  val dependencyOutcomes: DependencyOutcomeStore = DependencyOutcomeStore(storageDir.resolve("outcomes.txt"))

  // Loaded from disk on first access.
  private val snapshotRef: AtomicReference<SoongProjectSnapshot?> by lazy { AtomicReference(loadSnapshotFromDisk()) }
  /**
   * Because of lazy initialisation, even the first set from saveSnapshot or reset reads the file
   * from disk before overwriting the value.
   */
  private val legacyRef: AtomicReference<SoongSyncState?> by lazy { AtomicReference(loadLegacyStateFromDisk()) }

  /**
   * Current in-memory snapshot.
   */
  val snapshot: SoongProjectSnapshot? get() = snapshotRef.get()

  /**
   * Sync state read from the legacy state file, if present.
   */
  val legacySyncState: SoongSyncState? get() = legacyRef.get()

  fun saveSnapshot(syncState: SoongSyncState, projectModel: SoongIdeaProject?) {
    val snapshot = SoongProjectSnapshot(syncState, projectModel)
    try {
      writeAtomically(snapshotPath) { tmp -> Files.writeString(tmp, snapshot.toJson()) }
      // The cache changes only after the atomic write returns, so a failed write leaves the
      // previous snapshot in memory and on disk.
      snapshotRef.set(snapshot)
      Files.deleteIfExists(legacyStatePath) // remove legacy state after migration
      legacyRef.set(null)
    }
    catch (e: Exception) {
      LOG.warn("Failed to persist snapshot to $snapshotPath", e)
    }
  }

  fun reset() {
    // Caches are cleared before any deletion, so they read null even if a delete below throws; a
    // throw skips the remaining deletes.
    snapshotRef.set(null)
    legacyRef.set(null)
    try {
      Files.deleteIfExists(snapshotPath)
      Files.deleteIfExists(legacyStatePath)
      // The DAP targets database is removed on any reset as well.
      Files.deleteIfExists(dapTargetsDbPath)
    }
    catch (e: Exception) {
      LOG.warn("Failed to delete snapshot files during reset", e)
    }
  }

  private fun loadSnapshotFromDisk(): SoongProjectSnapshot? {
    // Any read or parse failure is logged and treated like a missing file, returning null.
    if (!Files.exists(snapshotPath)) return null
    return try {
      val json = snapshotPath.readText()
      SoongProjectSnapshot.fromJson(json)
    }
    catch (e: Exception) {
      LOG.warn("Failed to load snapshot from $snapshotPath", e)
      null
    }
  }

  private fun loadLegacyStateFromDisk(): SoongSyncState? {
    if (!Files.exists(legacyStatePath)) return null
    return try {
      Files.newInputStream(legacyStatePath).use { inputStream ->
        legacyJsonParser.readValue(inputStream, SoongSyncState::class.java)
      }
    }
    catch (e: Exception) {
      LOG.warn("Failed to load legacy state from $legacyStatePath", e)
      null
    }
  }

  companion object {
    private val LOG = Logger.getInstance(SoongSyncStorage::class.java)
    /**
     * Unknown properties are ignored, so legacy files carrying fields SoongSyncState lacks still
     * parse.
     */
    internal val legacyJsonParser: ObjectMapper =
      jacksonObjectMapper().also { it.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false) }
  }
}
