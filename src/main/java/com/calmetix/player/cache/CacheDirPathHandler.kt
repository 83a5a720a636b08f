package com.calmetix.player.cache

import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.FileInputStream

/**
 * Serves cache files to WebView's [WebViewAssetLoader] from the on-disk files
 * maintained by [CacheManager].
 */
internal class CacheDirPathHandler(private val cacheManager: CacheManager) :
  WebViewAssetLoader.PathHandler {
  override fun handle(path: String): WebResourceResponse? {
    // Strip leading slashes so localFile receives a relative path.
    val relPath = path.trimStart('/')
    val file = cacheManager.localFile(relPath)
    // Null tells the asset loader this path is unhandled, as is one that resolves outside the
    // cache folder (for example through "../").
    if (!file.exists() || file.canonicalFile.parentFile != cacheManager.localFile("").canonicalFile) return null
    return WebResourceResponse(
      cacheManager.mimeTypeFor(relPath) ?: "application/octet-stream",
      null,
      FileInputStream(file),
    )
  }
}
