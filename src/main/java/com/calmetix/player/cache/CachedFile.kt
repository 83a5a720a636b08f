package com.calmetix.player.cache

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A media file downloaded onto the display. */
@Entity(tableName = "cached_files")
data class CachedFile(
    /** Hash of the file's content — the primary key. */
    @PrimaryKey val contentHash: String,
    /** Path of the downloaded file. */
    val path: String,
    val sizeBytes: Long,
    /** When it was downloaded. */
    val downloadedAt: Long,
    /** Last time it was used — for LRU eviction. */
    val lastUsedAt: Long,
)
