/*
 * Downloads an HTTPS image for a push notification and decodes it into a Bitmap within a size
 * limit and an elapsed-realtime deadline. load checks the policy and the URL, may rewrite matching
 * URLs to ask the server for a resized WebP, then download follows redirects and readBody streams
 * the body under a byte cap. The bytes are decoded twice: first for bounds, which pick a
 * power-of-two sample size, then for the sampled bitmap. Every step rechecks the deadline against
 * the injected clock, and each way out becomes a NativePushImageResult.Failure with a
 * NativePushImageFailure reason rather than a thrown exception.
 */
package com.lanvatec.milelin.ichat.push

import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.BACKGROUND_NOT_ALLOWED
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.BODY_TOO_LARGE
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.DEADLINE_EXCEEDED
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.DECODE_FAILED
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.HTTP_STATUS
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.INVALID_REDIRECT
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.INVALID_URL
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.NETWORK_ERROR
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.NON_HTTPS
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.OUT_OF_MEMORY
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.TOO_MANY_REDIRECTS
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.UNSAFE_BOUNDS
import com.lanvatec.milelin.ichat.push.NativePushImageFailure.UNSUPPORTED_MIME
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.Locale

/**
 * The default clock reads SystemClock.elapsedRealtime, so callers must compute
 * deadlineElapsedRealtimeMs on that same time base. The three collaborators are constructor
 * parameters so they can be replaced.
 */
internal class NativePushImageLoader(
    private val clock: NativePushMonotonicClock = NativePushMonotonicClock(SystemClock::elapsedRealtime),
    private val connectionFactory: NativePushConnectionFactory = HttpsNativePushConnectionFactory(),
    private val decoder: NativePushBitmapDecoder = AndroidNativePushBitmapDecoder(),
) {
    fun load(
        url: String,
        target: NativePushImageTarget,
        policy: NativePushImageLoadPolicy,
        deadlineElapsedRealtimeMs: Long,
    ): NativePushImageResult {
        // Policy and deadline are checked before any parsing or network work, so a call that is
        // refused or already late does no I/O.
        if (!policy.allows(target)) {
            return failure(BACKGROUND_NOT_ALLOWED)
        }
        if (isExpired(deadlineElapsedRealtimeMs)) {
            return failure(DEADLINE_EXCEEDED)
        }
        return try {
            // A return inside this nested try leaves load directly, skipping the outer catch
            // blocks.
            val parsedUrl = try {
                URL(url)
            } catch (e: MalformedURLException) {
                return failure(INVALID_URL)
            }
            if (!parsedUrl.protocol.equals(HTTPS, ignoreCase = true)) {
                return failure(NON_HTTPS)
            }
            val downloadUrl = resizeCdnUrl(parsedUrl, target)
            when (val downloadResult = download(downloadUrl, deadlineElapsedRealtimeMs)) {
                is DownloadResult.Failure -> failure(downloadResult.reason)
                is DownloadResult.Success -> {
                    if (isExpired(deadlineElapsedRealtimeMs)) {
                        return failure(DEADLINE_EXCEEDED)
                    }
                    // Decoding only the bounds first lets oversized sources be rejected before
                    // full pixel memory is allocated.
                    val bounds = decoder.decodeBounds(downloadResult.bytes)
                    if (isExpired(deadlineElapsedRealtimeMs)) {
                        return failure(DEADLINE_EXCEEDED)
                    }
                    // A safe source is positive in both dimensions, at most 4096 on each side, and
                    // at most 16,777,216 pixels.
                    if (!bounds.isSafe()) {
                        return failure(UNSAFE_BOUNDS)
                    }
                    val sampleSize = calculateSampleSize(bounds, target)
                    if (isExpired(deadlineElapsedRealtimeMs)) {
                        return failure(DEADLINE_EXCEEDED)
                    }
                    val bitmap = decoder.decodeSampled(downloadResult.bytes, sampleSize)
                        ?: return failure(DECODE_FAILED)
                    // The bitmap is recycled before returning so its pixel memory is freed
                    // promptly when the result is discarded.
                    if (isExpired(deadlineElapsedRealtimeMs)) {
                        bitmap.recycle()
                        return failure(DEADLINE_EXCEEDED)
                    }
                    // The decoded bitmap is checked again against the limits calculateSampleSize
                    // used, so a Success only ever carries a bitmap within the target size and
                    // MAX_DECODED_PIXELS.
                    val pixelCount = bitmap.width.toLong() * bitmap.height.toLong()
                    if (
                        bitmap.width > target.maxWidth ||
                        bitmap.height > target.maxHeight ||
                        pixelCount > MAX_DECODED_PIXELS
                    ) {
                        bitmap.recycle()
                        failure(UNSAFE_BOUNDS)
                    } else {
                        NativePushImageResult.Success(bitmap)
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            failure(OUT_OF_MEMORY)
        } catch (e: Exception) {
            // Any other exception, including one from decoding, is reported as DEADLINE_EXCEEDED
            // if time has run out and otherwise as NETWORK_ERROR.
            if (isExpired(deadlineElapsedRealtimeMs)) failure(DEADLINE_EXCEEDED) else failure(NETWORK_ERROR)
        }
    }

    /**
     * Only hosts that equal a listed domain or end in "." plus one are rewritten, and only for
     * paths ending in png, jpg, jpeg or webp; a path with no dot gives "" and is returned
     * unchanged.
     */
    private fun resizeCdnUrl(url: URL, target: NativePushImageTarget): URL {
        val host = url.host.lowercase(Locale.ROOT)
        if (CDN_DOMAINS.none { host == it || host.endsWith(".$it") }) return url
        if (url.path.substringAfterLast('.', "").lowercase(Locale.ROOT) !in RESIZABLE_EXTENSIONS) return url
        val uri = Uri.parse(url.toExternalForm())
        val queryParts = uri.encodedQuery
            ?.takeIf { it.isNotEmpty() }
            ?.split('&')
            ?.toMutableList()
            ?: mutableListOf()
        // Query names are decoded and lowercased before matching, so any signing parameter in any
        // case leaves the URL as it is.
        if (
            queryParts.any { part ->
                val name = Uri.decode(part.substringBefore('=')).lowercase(Locale.ROOT)
                name in SIGNED_QUERY_NAMES
            }
        ) {
            return url
        }
        val ossIndexes = queryParts.indices.filter { index ->
            Uri.decode(queryParts[index].substringBefore('=')) == OSS_PROCESS
        }
        // A URL with more than one OSS_PROCESS parameter is left untouched. With none, processing
        // starts from "image".
        if (ossIndexes.size > 1) return url
        val ossIndex = ossIndexes.singleOrNull()
        val currentValue = ossIndex
            ?.let { Uri.decode(queryParts[it].substringAfter('=', "")) }
            ?: "image"
        // Only image processing chains are extended; any other value returns the original URL.
        if (currentValue != "image" && !currentValue.startsWith("image/")) return url

        // For a target of 800x600 both sides cap at MAX_CDN_DIMENSION, giving
        // "/resize,m_lfit,w_500,h_500,limit_1/format,webp".
        val resizeSuffix = buildString {
            append("/resize,m_lfit,w_")
            append(minOf(target.maxWidth, MAX_CDN_DIMENSION))
            append(",h_")
            append(minOf(target.maxHeight, MAX_CDN_DIMENSION))
            append(",limit_1/format,webp")
        }
        // A value that already ends in this suffix is not extended again, so repeated rewriting
        // does not stack suffixes.
        if (currentValue.endsWith(resizeSuffix)) return url

        // Uri.encode escapes the slashes and commas, so the new value becomes one encoded query
        // part.
        val parameter = "$OSS_PROCESS=${Uri.encode(currentValue + resizeSuffix)}"
        if (ossIndex == null) {
            queryParts += parameter
        } else {
            queryParts[ossIndex] = parameter
        }
        // encodedQuery keeps the other parts exactly as received, with no re-encoding.
        return URL(
            uri.buildUpon()
                .encodedQuery(queryParts.joinToString("&"))
                .build()
                .toString(),
        )
    }

    private fun download(initialUrl: URL, deadlineElapsedRealtimeMs: Long): DownloadResult {
        var currentUrl = initialUrl
        // Runs at most MAX_REDIRECTS + 1 = 4 times. A redirect on the fourth attempt, index 3,
        // returns TOO_MANY_REDIRECTS, so at most three redirects are followed.
        repeat(MAX_REDIRECTS + 1) { redirectIndex ->
            if (!currentUrl.protocol.equals(HTTPS, ignoreCase = true)) return DownloadResult.Failure(NON_HTTPS)
            // Only checks that time is left; no connection is opened once the deadline has passed.
            remainingTimeoutMs(deadlineElapsedRealtimeMs)
                ?: return DownloadResult.Failure(DEADLINE_EXCEEDED)
            val connection = connectionFactory.open(currentUrl)
            try {
                val connectTimeout = remainingTimeoutMs(deadlineElapsedRealtimeMs)
                    ?: return DownloadResult.Failure(DEADLINE_EXCEEDED)
                // The read timeout gets the same bound so any read during connect cannot outlast
                // the deadline.
                connection.connectTimeoutMs = connectTimeout
                connection.readTimeoutMs = connectTimeout
                connection.connect()
                // Time is measured again after connect, so the wait for the response code gets
                // only what connect left.
                val readTimeout = remainingTimeoutMs(deadlineElapsedRealtimeMs)
                    ?: return DownloadResult.Failure(DEADLINE_EXCEEDED)
                connection.readTimeoutMs = readTimeout
                val responseCode = connection.responseCode
                when (responseCode) {
                    in REDIRECT_STATUS_RANGE -> {
                        if (redirectIndex >= MAX_REDIRECTS) {
                            return DownloadResult.Failure(TOO_MANY_REDIRECTS)
                        }
                        val location = connection.header(LOCATION_HEADER)
                            ?: return DownloadResult.Failure(INVALID_REDIRECT)
                        val redirectUrl = try {
                            // Relative Location values resolve against the current URL.
                            URL(currentUrl, location)
                        } catch (e: Exception) {
                            return DownloadResult.Failure(INVALID_REDIRECT)
                        }
                        if (!redirectUrl.protocol.equals(HTTPS, ignoreCase = true)) {
                            return DownloadResult.Failure(NON_HTTPS)
                        }
                        currentUrl = redirectUrl
                    }
                    in SUCCESS_STATUS_RANGE -> {
                        // Parameters such as "; charset=..." are stripped and the type is
                        // lowercased; a missing Content-Type gives null, which is not allowed.
                        val mimeType = connection.contentType
                            ?.substringBefore(';')
                            ?.trim()
                            ?.lowercase(Locale.ROOT)
                        if (mimeType !in ALLOWED_MIME_TYPES) {
                            return DownloadResult.Failure(UNSUPPORTED_MIME)
                        }
                        // A negative length passes this check; readBody enforces the same cap
                        // while streaming.
                        if (connection.contentLength > MAX_BODY_BYTES) {
                            return DownloadResult.Failure(BODY_TOO_LARGE)
                        }
                        val bodyReadTimeout = remainingTimeoutMs(deadlineElapsedRealtimeMs)
                            ?: return DownloadResult.Failure(DEADLINE_EXCEEDED)
                        connection.readTimeoutMs = bodyReadTimeout
                        // The body is read inside the try, so disconnect in finally runs only
                        // after reading ends, and also after each redirect hop.
                        return readBody(connection, connection.inputStream(), deadlineElapsedRealtimeMs)
                    }
                    else -> return DownloadResult.Failure(HTTP_STATUS)
                }
            } finally {
                connection.disconnect()
            }
        }
        return DownloadResult.Failure(TOO_MANY_REDIRECTS)
    }

    private fun readBody(
        connection: NativePushConnection,
        input: InputStream,
        deadlineElapsedRealtimeMs: Long,
    ): DownloadResult {
        input.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(READ_BUFFER_BYTES)
            // Before each read, the read timeout is reset to the time left, so a slow stream
            // cannot run past the deadline by more than one blocking read.
            while (true) {
                val readTimeout = remainingTimeoutMs(deadlineElapsedRealtimeMs)
                    ?: return DownloadResult.Failure(DEADLINE_EXCEEDED)
                connection.readTimeoutMs = readTimeout
                val count = stream.read(buffer)
                // Checked again after the read, since a read may return data only after the
                // deadline passed.
                remainingTimeoutMs(deadlineElapsedRealtimeMs)
                    ?: return DownloadResult.Failure(DEADLINE_EXCEEDED)
                if (count < 0) return DownloadResult.Success(output.toByteArray())
                // The cap is tested before writing, so at most 307,200 bytes are kept. A body of
                // exactly that size is accepted.
                if (output.size() + count > MAX_BODY_BYTES) return DownloadResult.Failure(BODY_TOO_LARGE)
                output.write(buffer, 0, count)
            }
        }
    }

    private fun NativePushImageBounds.isSafe(): Boolean =
        width > 0 &&
            height > 0 &&
            width <= MAX_SOURCE_DIMENSION &&
            height <= MAX_SOURCE_DIMENSION &&
            width.toLong() * height.toLong() <= MAX_SOURCE_PIXELS

    /**
     * Doubles from 1 until the ceiling-divided size fits the target and MAX_DECODED_PIXELS. For
     * 4000x3000 into 400x400: 8 gives 500x375, too wide; 16 gives 250x188, 47,000 pixels, so 16 is
     * returned.
     */
    private fun calculateSampleSize(bounds: NativePushImageBounds, target: NativePushImageTarget): Int {
        var sampleSize = 1
        while (true) {
            val sampledWidth = ceilDivide(bounds.width, sampleSize)
            val sampledHeight = ceilDivide(bounds.height, sampleSize)
            val pixelCount = sampledWidth.toLong() * sampledHeight.toLong()
            if (
                sampledWidth <= target.maxWidth &&
                sampledHeight <= target.maxHeight &&
                pixelCount <= MAX_DECODED_PIXELS
            ) {
                return sampleSize
            }
            sampleSize *= 2
        }
    }

    /**
     * Returns null when time is up, otherwise the remaining milliseconds clamped to
     * 1..Int.MAX_VALUE. For example 5,000,000,000 ms left becomes Int.MAX_VALUE.
     */
    private fun remainingTimeoutMs(deadlineElapsedRealtimeMs: Long): Int? {
        val remaining = deadlineElapsedRealtimeMs - clock.elapsedRealtimeMs()
        if (remaining <= 0L) return null
        return remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt().coerceAtLeast(1)
    }

    /**
     * Reaching the deadline exactly counts as expired, the same point at which remainingTimeoutMs
     * returns null.
     */
    private fun isExpired(deadlineElapsedRealtimeMs: Long): Boolean = clock.elapsedRealtimeMs() >= deadlineElapsedRealtimeMs

    private fun failure(reason: NativePushImageFailure) = NativePushImageResult.Failure(reason)

    /**
     * Internal outcome of download and readBody; load maps a Failure's reason straight into a
     * NativePushImageResult.Failure.
     */
    private sealed interface DownloadResult {
        data class Success(val bytes: ByteArray) : DownloadResult
        data class Failure(val reason: NativePushImageFailure) : DownloadResult
    }

    private companion object {
        const val HTTPS = "https"
        /**
         * 307,200 bytes, applied both to the declared Content-Length and to the bytes read.
         */
        const val MAX_BODY_BYTES = 300 * 1024
        const val MAX_REDIRECTS = 3
        const val READ_BUFFER_BYTES = 8 * 1024
        const val MAX_SOURCE_DIMENSION = 4096
        const val MAX_SOURCE_PIXELS = 4096L * 4096L
        /**
         * 524,288 pixels, for example 724x724 = 524,176 fits.
         */
        const val MAX_DECODED_PIXELS = 512L * 1024L
        /**
         * Upper bound for the w_ and h_ values written into the resize suffix.
         */
        const val MAX_CDN_DIMENSION = 500
        const val LOCATION_HEADER = "Location"
        const val OSS_PROCESS = "x-oss-process"
        /**
         * Every 3xx code is followed as a redirect, and every 2xx code is read as a body.
         */
        val REDIRECT_STATUS_RANGE = 300..399
        val SUCCESS_STATUS_RANGE = 200..299
        val ALLOWED_MIME_TYPES = setOf("image/png", "image/jpeg", "image/webp")
        val CDN_DOMAINS = setOf("linke.ai", "aliyuncs.com")
        val SIGNED_QUERY_NAMES = setOf(
            "ossaccesskeyid",
            "signature",
            "x-oss-signature",
            "x-oss-credential",
        )
        val RESIZABLE_EXTENSIONS = setOf("png", "jpg", "jpeg", "webp")

        /**
         * Integer ceiling division for positive divisors, for example (3000 + 15) / 16 = 188.
         */
        fun ceilDivide(value: Int, divisor: Int): Int = (value + divisor - 1) / divisor
    }
}
