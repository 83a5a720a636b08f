package com.calmetix.player.api

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * HTTP client of the player's server. The base URL is the system property `calmetix.api`, else
 * [DEFAULT_BASE_URL]. A 401 throws [UnauthorizedException]; any other non-2xx an IOException.
 */
class CalmeTixApi(private val baseUrl: String = System.getProperty("calmetix.api") ?: DEFAULT_BASE_URL) {
    private val client = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun pairStart(): PairStartResponse =
        call("/v1/pair/start", null, "{}", PairStartResponse.serializer())

    /** Throws [PairingCodeExpiredException] when the server answers 410 for [code]. */
    suspend fun pairStatus(code: String): PairStatusResponse = try {
        call("/v1/pair/status?code=$code", null, null, PairStatusResponse.serializer())
    } catch (e: HttpException) {
        if (e.code == 410) throw PairingCodeExpiredException() else throw e
    }

    suspend fun manifest(token: String): ManifestResponse =
        call("/v1/manifest", token, null, ManifestResponse.serializer())

    suspend fun heartbeat(token: String, req: HeartbeatRequest): HeartbeatResponse =
        call("/v1/heartbeat", token, json.encodeToString(HeartbeatRequest.serializer(), req), HeartbeatResponse.serializer())

    suspend fun commandResult(token: String, req: CommandResultRequest) {
        call<Unit>("/v1/commands/result", token, json.encodeToString(CommandResultRequest.serializer(), req), null)
    }

    suspend fun playEvents(token: String, req: PlayEventsBatchRequest) {
        call<Unit>("/v1/play-events", token, json.encodeToString(PlayEventsBatchRequest.serializer(), req), null)
    }

    suspend fun playbackError(token: String, req: PlaybackErrorRequest) {
        call<Unit>("/v1/playback-errors", token, json.encodeToString(PlaybackErrorRequest.serializer(), req), null)
    }

    suspend fun checkUpdate(token: String, version: String): CheckUpdateResponse =
        call("/v1/update?version=$version", token, null, CheckUpdateResponse.serializer())

    /** Writes the body of the absolute [url] to [file]; returns the number of bytes written. */
    suspend fun downloadTo(url: String, file: File, token: String?): Long = withContext(Dispatchers.IO) {
        execute(request(url, token, null)).use { response ->
            response.body()!!.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        }
    }

    suspend fun downloadAbsoluteTo(url: String, file: File): Long = downloadTo(url, file, null)

    private suspend fun <T> call(path: String, token: String?, body: String?, answer: KSerializer<T>?): T =
        withContext(Dispatchers.IO) {
            execute(request(baseUrl.trimEnd('/') + path, token, body)).use { response ->
                @Suppress("UNCHECKED_CAST")
                if (answer == null) Unit as T else json.decodeFromString(answer, response.body()!!.string())
            }
        }

    private fun request(url: String, token: String?, body: String?): Request {
        val builder = Request.Builder().url(url)
        if (token != null) builder.header("Authorization", "Bearer $token")
        if (body != null) builder.post(RequestBody.create(JSON_TYPE, body))
        return builder.build()
    }

    private fun execute(request: Request): Response {
        val response = client.newCall(request).execute()
        if (response.isSuccessful) return response
        response.close()
        if (response.code() == 401) throw UnauthorizedException()
        throw HttpException(response.code(), "HTTP ${response.code()} for ${request.method()} ${request.url()}")
    }

    private class HttpException(val code: Int, message: String) : IOException(message)

    companion object {
        const val DEFAULT_BASE_URL = "https://api.player.example"
        private val JSON_TYPE = MediaType.parse("application/json; charset=utf-8")
    }
}
