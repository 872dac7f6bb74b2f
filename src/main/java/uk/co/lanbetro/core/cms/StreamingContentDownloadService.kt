/*
 * A Retrofit interface whose two calls take a full file URL: a GET that returns the file body and
 * a HEAD whose headers are read.
 */
package uk.co.lanbetro.core.cms

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Streaming
import retrofit2.http.Url

interface StreamingContentDownloadService {
    @GET
    @Streaming
    fun downloadFileWithDynamicUrlAsync(@Url fileUrl: String): Call<ResponseBody>

    @HEAD
    fun determineFileLastUpdated(@Url fileUrl: String): Call<Void>
}
