/*
 * Stand-in for the awaitResponse / awaitResult / getOrNull extensions of
 * ru.gildor.coroutines:kotlin-coroutines-retrofit (not served on Maven Central), written for this
 * project with only the members the app calls: a Retrofit Call is enqueued and the coroutine
 * resumes with its outcome.
 */
package ru.gildor.coroutines.retrofit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** The outcome of a call: a body, an HTTP error status, or a failure before any answer. */
sealed class Result<out T : Any> {
    class Ok<out T : Any>(val value: T, val response: okhttp3.Response) : Result<T>()
    class Error(val exception: HttpException, val response: okhttp3.Response) : Result<Nothing>()
    class Exception(val exception: Throwable) : Result<Nothing>()
}

fun <T : Any> Result<T>.getOrNull(): T? = (this as? Result.Ok)?.value

/** The response, whatever its status; a failure without a response (I/O) is thrown. */
suspend fun <T> Call<T>.awaitResponse(): Response<T> = suspendCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) = continuation.resume(response)
        override fun onFailure(call: Call<T>, t: Throwable) = continuation.resumeWithException(t)
    })
}

/** Never throws: a 2xx body is Ok, another status Error, a missing body or a failure Exception. */
suspend fun <T : Any> Call<T>.awaitResult(): Result<T> = suspendCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            continuation.resume(when {
                !response.isSuccessful -> Result.Error(HttpException(response), response.raw())
                body == null -> Result.Exception(NullPointerException("Response body is null"))
                else -> Result.Ok(body, response.raw())
            })
        }
        override fun onFailure(call: Call<T>, t: Throwable) = continuation.resume(Result.Exception(t))
    })
}
