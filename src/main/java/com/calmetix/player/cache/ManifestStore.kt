package com.calmetix.player.cache

import android.content.Context
import android.util.Log
import com.calmetix.player.api.ManifestObject
import com.calmetix.player.api.ManifestResponse
import com.calmetix.player.api.ZoneManifest
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Persists the last manifest the server handed out, so a player that boots
 * while the server is unreachable can still play its content offline.
 *
 * A file, not a database table: the manifest is a single JSON document and is
 * always read/written as a whole.
 */
class ManifestStore(context: Context) {

    private val file = File(context.filesDir, "last_manifest.json")
    /**
     * Unknown keys are ignored, so a saved file with extra fields still loads instead of being
     * discarded.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Stores [manifest] locally. Never throws: a failure is only logged.
     */
    fun save(manifest: ManifestResponse) {
        try {
            // Write to a temp file first and rename, so readers never see a
            // half-written document.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(json.encodeToString(ManifestResponse.serializer(), manifest))
            // renameTo can fail without throwing; the fallback copy overwrites the file in place,
            // so that path is not atomic.
            if (!tmp.renameTo(file)) {
                tmp.copyTo(file, overwrite = true)
                tmp.delete()
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not save last manifest", e)
        }
    }

    /** The last saved manifest, or null when there is none (or it is unreadable). */
    fun load(): ManifestResponse? {
        // A missing file returns null without logging; only an unreadable one is logged.
        if (!file.exists()) return null
        return try {
            json.decodeFromString(ManifestResponse.serializer(), file.readText())
        } catch (e: Exception) {
            Log.w(TAG, "saved manifest unreadable, ignoring it", e)
            null
        }
    }

    /** Forgets the saved manifest. */
    fun clear() {
        file.delete()
    }

    companion object {
        private const val TAG = "ManifestStore"

        /** Prefix of URLs that point at locally cached media. */
        const val LOCAL_MEDIA_PREFIX = "https://appassets.androidplatform.net/media_cache/"

        /**
         * Reduces [manifest] to what is reproducible OFFLINE: every media
         * object whose [ManifestObject.url] is not a cached local URL is
         * dropped. A slide that ends up with no objects at all disappears.
         */
        suspend fun keepOnlyCached(
            manifest: ManifestResponse,
            isCached: suspend (contentHash: String, mimeType: String?) -> Boolean,
        ): ManifestResponse {
            return manifest.copy(
                zones = manifest.zones.mapValues { (_, zone) -> zone.keepOnlyCached(isCached) },
                motion = manifest.motion?.copy(triggered = manifest.motion.triggered.keepOnlyCached(isCached)),
            )
        }

        private suspend fun ZoneManifest.keepOnlyCached(
            isCached: suspend (contentHash: String, mimeType: String?) -> Boolean,
        ): ZoneManifest {
            val keptSlides = slides.mapNotNull { slide ->
                val kept = slide.objects.filter { obj ->
                    val url = obj.url
                    if (url == null) {
                        true // no media — always reproducible
                    } else if (url.startsWith(LOCAL_MEDIA_PREFIX)) {
                        // The rest of the URL after the prefix is used as the content hash, e.g.
                        // ".../media_cache/abc" asks about "abc".
                        isCached(url.removePrefix(LOCAL_MEDIA_PREFIX), obj.mimeType)
                    } else {
                        // Remote URLs are dropped even if the same content is also cached.
                        false // not a cached local file
                    }
                }
                // Only slides emptied by the filter are dropped; a slide that had no objects to
                // begin with is kept as is.
                if (kept.isEmpty() && slide.objects.isNotEmpty()) null
                else slide.copy(objects = kept)
            }
            return copy(slides = keptSlides)
        }
    }
}
