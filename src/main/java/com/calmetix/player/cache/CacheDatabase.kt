/*
 * Holds one process-wide Room database of CachedFile rows, built lazily on the first call and then
 * reused.
 */
package com.calmetix.player.cache

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [CachedFile::class], version = 1, exportSchema = false)
abstract class CacheDatabase : RoomDatabase() {
  abstract fun cachedFileDao(): CachedFileDao

  companion object {
    /**
     * Volatile, so a thread that skips the lock still sees an instance another thread has stored.
     */
    @Volatile private var instance: CacheDatabase? = null

    fun get(context: Context): CacheDatabase {
      return instance
        ?: synchronized(this) {
          // Checking again inside the lock stops two threads that both saw null from building two
          // databases.
          instance
            ?: Room.databaseBuilder(
                context.applicationContext,
                CacheDatabase::class.java,
                "calmetix_cache.db",
              )
              .build()
              .also { instance = it }
        }
    }
  }
}
