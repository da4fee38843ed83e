/*
 * Sends asynchronous EPG requests through the app's shared OkHttp client and reports each outcome
 * to the caller through a single callback as a RawResult. get puts the action and stream_id into
 * the player API URL and sends a GET request, while postShortEpg sends the credentials, the action
 * and stream_id as a multipart form POST. If the URL cannot be built, the callback runs
 * synchronously and no request is sent. Network errors arrive later on OkHttp's callback thread.
 * The error text carries only an exception class name.
 */
package com.pribenia.flix

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object EpgTransport {

    /**
     * A code of 0 with an empty body means no HTTP response arrived, and error then holds the
     * cause.
     */
    data class RawResult(
        val successful: Boolean,
        val code: Int,
        val body: String,
        val error: String? = null
    )

    /**
     * The client is looked up on each request, so a failed lookup is caught by the runCatching
     * around enqueue.
     */
    private fun client(): OkHttpClient {
        return TheFullTvApp.getInstance().networkManager.okHttpClient
    }

    fun get(
        dns: String,
        user: String,
        pass: String,
        action: String,
        streamId: Int,
        callback: (RawResult) -> Unit
    ) {
        val url = try {
            XtreamEndpoint.playerApi(
                dns,
                user,
                pass,
                action,
                mapOf("stream_id" to streamId.toString())
            )
        } catch (t: Throwable) {
            // The "url_" prefix separates URL-building failures from network failures, such as
            // "url_IllegalArgumentException".
            callback(RawResult(false, 0, "", "url_${t.javaClass.simpleName}"))
            return
        }

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "application/json, text/plain, */*")
            .build()
        // This catches exceptions thrown before the request is enqueued, so the callback still
        // hears about them.
        runCatching {
            client().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(RawResult(false, 0, "", e.javaClass.simpleName))
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response even if the callback throws. If the body cannot be
                    // read, the status is kept with an empty body, for example RawResult(true,
                    // 200, "").
                    response.use { resp ->
                        val body = runCatching { resp.body?.string().orEmpty() }.getOrDefault("")
                        callback(RawResult(resp.isSuccessful, resp.code, body))
                    }
                }
            })
        }.onFailure { callback(RawResult(false, 0, "", it.javaClass.simpleName)) }
    }

    fun postShortEpg(
        dns: String,
        user: String,
        pass: String,
        streamId: Int,
        callback: (RawResult) -> Unit
    ) {
        val url = try {
            XtreamEndpoint.playerApi(dns, user, pass)
        } catch (t: Throwable) {
            callback(RawResult(false, 0, "", "url_${t.javaClass.simpleName}"))
            return
        }

        // The credentials go in the form body here, not in the query string.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("username", user)
            .addFormDataPart("password", pass)
            .addFormDataPart("action", "get_short_epg")
            .addFormDataPart("stream_id", streamId.toString())
            .build()

        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Accept", "application/json, text/plain, */*")
            .build()
        runCatching {
            client().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    callback(RawResult(false, 0, "", e.javaClass.simpleName))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { resp ->
                        val responseBody = runCatching { resp.body?.string().orEmpty() }.getOrDefault("")
                        callback(RawResult(resp.isSuccessful, resp.code, responseBody))
                    }
                }
            })
        }.onFailure { callback(RawResult(false, 0, "", it.javaClass.simpleName)) }
    }
}
