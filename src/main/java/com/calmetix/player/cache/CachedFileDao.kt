/*
 * Room queries over the cached_files table: find or replace an entry by content hash, stamp its
 * last use, sum stored sizes, list entries oldest-used first, and delete one or all.
 */
package com.calmetix.player.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedFileDao {
    @Query("SELECT * FROM cached_files WHERE contentHash = :hash")
    suspend fun find(hash: String): CachedFile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(file: CachedFile)

    /**
     * Changes no row when no entry has that hash.
     */
    @Query("UPDATE cached_files SET lastUsedAt = :now WHERE contentHash = :hash")
    suspend fun touch(hash: String, now: Long)

    /**
     * SUM returns SQL NULL on an empty table, hence a nullable result instead of zero.
     */
    @Query("SELECT SUM(sizeBytes) FROM cached_files")
    suspend fun totalSizeBytes(): Long?

    /** Oldest-used first — eviction order. */
    @Query("SELECT * FROM cached_files ORDER BY lastUsedAt ASC")
    suspend fun allByLastUsedAsc(): List<CachedFile>

    @Query("DELETE FROM cached_files WHERE contentHash = :hash")
    suspend fun delete(hash: String)

    @Query("DELETE FROM cached_files")
    suspend fun deleteAll()
}
