package com.calmetix.player.cache

import android.content.Context
import android.util.Log
import com.calmetix.player.api.CalmeTixApi
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Content-addressed local cache for media files. Files are keyed by a SHA-256 hex string
 * (contentHash); same hash always means same bytes so a cache hit is safe to reuse.
 * Eviction is a simple LRU by last use whenever the total size exceeds the quota.
 */
class CacheManager(context: Context) {
    private val dir = File(context.filesDir, "media_cache").apply { mkdirs() }
    private val dao = CacheDatabase.get(context).cachedFileDao()
    private val api = CalmeTixApi()
    // In-memory sidecar: content hash -> MIME type, populated alongside the cache lookups.
    private val mimeTypes = ConcurrentHashMap<String, String>()

    /** Best-known MIME type for a cached item, or null if not yet seen this process. */
    fun mimeTypeFor(contentHash: String): String? = mimeTypes[contentHash]

    /** Returns the local file path for a given content hash, whether or not it exists yet. */
    fun localFile(contentHash: String): File = File(dir, contentHash)

    /** True if we already have this exact content (by hash) on disk and in the index. */
    suspend fun isCached(contentHash: String, mimeType: String?): Boolean {
        val entry = dao.find(contentHash) ?: return false
        val f = File(dir, contentHash)
        if (!f.exists() || f.length() != entry.sizeBytes) return false
        if (mimeType != null) mimeTypes[contentHash] = mimeType
        return true
    }

    /**
     * Ensures the file for [contentHash] is present locally, downloading via a presigned
     * [url] if needed. Returns the local File on success.
     *
     * Dedup guarantee: if the hash is already on disk and the DB index has a valid entry,
     * no network request is made at all. Otherwise the download is written to a temp file,
     * its SHA-256 is checked against [contentHash], and only matching bytes are moved to the
     * content-hash-keyed file and indexed with the number of bytes written.
     */
    suspend fun ensureCached(
        contentHash: String,
        url: String,
        expectedSizeBytes: Long?,
        mimeType: String?,
        deviceToken: String?,
    ): File {
        if (mimeType != null) mimeTypes[contentHash] = mimeType
        val existing = dao.find(contentHash)
        val target = File(dir, contentHash)
        // A hit needs an index entry, the file on disk and a matching length. If any of the three
        // is off, the content is downloaded again and the entry rewritten.
        if (existing != null && target.exists() && target.length() == existing.sizeBytes) {
            dao.touch(contentHash, System.currentTimeMillis())
            Log.i(TAG, "cache hit: $contentHash (${existing.sizeBytes} bytes), skipping download")
            return target
        }

        Log.i(TAG, "cache miss: $contentHash, downloading from $url")
        // A size mismatch is only logged; the entry is indexed with the actual byte count.
        val tempFile = File(dir, "tmp-${System.currentTimeMillis()}-${(0..9999).random()}")
        val bytesWritten = try {
            val written = api.downloadTo(url, tempFile, deviceToken)
            val sha = sha256(tempFile)
            // The hash check runs before anything touches the target. A mismatch throws, so the
            // keyed file and the index stay as they were.
            if (!sha.equals(contentHash, ignoreCase = true)) {
                throw IOException("downloaded content hash $sha does not match $contentHash")
            }
            if (expectedSizeBytes != null && written != expectedSizeBytes) {
                Log.w(TAG, "downloaded size $written != expected $expectedSizeBytes for $contentHash")
            }
            tempFile.copyTo(target, overwrite = true)
            written
        } finally {
            // Runs on success and on failure, so no temp file survives a call. On success its
            // bytes already live in the target.
            tempFile.delete()
        }

        val now = System.currentTimeMillis()
        // The recorded size is the one later hit checks compare file length against.
        dao.upsert(CachedFile(contentHash, target.absolutePath, bytesWritten, now, now))
        evictIfOverBudget()
        return target
    }

    /**
     * URL-path cache: downloads [url] to a temp path, computes its real SHA-256, and then
     * returns the hash together with the content-hash-keyed local file.
     */
    suspend fun ensureCachedUnknownHash(url: String, mimeType: String?, deviceToken: String?): Pair<String, File> {
        val tempFile = File(dir, "tmp-${System.currentTimeMillis()}-${(0..9999).random()}")
        try {
            api.downloadTo(url, tempFile, deviceToken)
            val sha = sha256(tempFile)
            // The MIME type can only be keyed once the real hash is known.
            if (mimeType != null) mimeTypes[sha] = mimeType
            val target = File(dir, sha)
            val existing = dao.find(sha)
            if (existing != null && target.exists() && target.length() == existing.sizeBytes) {
                tempFile.delete()
                dao.touch(sha, System.currentTimeMillis())
                Log.i(TAG, "cache hit (unknown-hash): $sha, skipping re-download")
                return sha to target
            }
            tempFile.copyTo(target, overwrite = true)
            tempFile.delete()
            val now = System.currentTimeMillis()
            dao.upsert(CachedFile(sha, target.absolutePath, target.length(), now, now))
            evictIfOverBudget()
            return sha to target
        } finally {
            tempFile.delete()
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n == -1) break
                digest.update(buffer, 0, n)
            }
        }
        // Two lowercase hex digits per byte, so 32 digest bytes give 64 characters. For example,
        // byte 0x0a becomes "0a".
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    suspend fun totalCacheSizeBytes(): Long = dao.totalSizeBytes() ?: 0L

    /** Deletes all cached media and the whole index. Returns the number of bytes freed. */
    suspend fun clearAll(): Long {
        var freed = 0L
        dir.listFiles()?.forEach { file ->
            val size = file.length()
            // The size is read before deleting, because the length of a deleted file is 0. Only
            // regular files are counted.
            if (file.isFile && file.delete()) freed += size
        }
        dao.deleteAll()
        Log.i(TAG, "cache cleared, $freed bytes freed")
        return freed
    }

    /** Evicts least-recently-used entries until total size is at or below [maxBytes]. */
    private suspend fun evictIfOverBudget(maxBytes: Long = DEFAULT_QUOTA_BYTES) {
        var total = dao.totalSizeBytes() ?: 0L
        if (total <= maxBytes) return
        val oldestFirst = dao.allByLastUsedAsc()
        for (entry in oldestFirst) {
            // The total is checked before each deletion, so eviction stops as soon as it fits.
            // With the 500 MB quota, a 520 MB total and a 30 MB oldest entry, one eviction leaves
            // 490 MB.
            if (total <= maxBytes) break
            File(entry.path).delete()
            dao.delete(entry.contentHash)
            // Subtracts the indexed size and does not query the index again for each entry.
            total -= entry.sizeBytes
            Log.i(TAG, "evicted ${entry.contentHash} (${entry.sizeBytes} bytes) to stay under budget")
        }
    }

    companion object {
        private const val TAG = "CacheManager"
        private const val DEFAULT_QUOTA_BYTES = 500L * 1024 * 1024 // 500 MB

        /**
         * Volatile together with the second null check inside the lock makes all threads share one
         * instance.
         */
        @Volatile
        private var instance: CacheManager? = null

        fun get(context: Context): CacheManager =
            instance ?: synchronized(this) {
                // Holds the application context, so the singleton keeps no Activity alive.
                instance ?: CacheManager(context.applicationContext).also { instance = it }
            }
    }
}
