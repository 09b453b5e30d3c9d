package com.ralronia.aegis.core.responses

import okhttp3.Headers

/**
 * Represents the result of a network request to the API.
 *
 * @property code HTTP status code.
 * @property body Raw response body as a string.
 * @property isSuccessful Whether the request was successful.
 * @property errorMessage Error message if the request wasn't successful.
 * @property exception Exception if the request failed.
 * @property headers HTTP response headers, when available.
 */
class ApiResponse(
    val code: Int,
    val body: String? = null,
    val isSuccessful: Boolean = false,
    val errorMessage: String? = null,
    val exception: Exception? = null,
    val headers: Headers? = null
) {
    /**
     * The body is cut to its first 200 characters to keep log output short.
     */
    override fun toString(): String {
        return "VdoApiResponse(code=$code, isSuccessful=$isSuccessful, " +
                "body=${body?.take(200)}, " +
                "errorMessage=$errorMessage, " +
                "exception=${exception?.javaClass?.simpleName}: ${exception?.message})"
    }

    /**
     * hashCode on a null field yields 0. It uses the same fields as equals, so equal instances
     * hash the same.
     */
    override fun hashCode(): Int {
        var result = code.hashCode() * 31
        result = (result + body.hashCode()) * 31 + isSuccessful.hashCode()
        result = (result * 31) + errorMessage.hashCode()
        result = (result * 31) + exception.hashCode()
        result = (result * 31) + headers.hashCode()
        return result
    }

    /**
     * Exceptions compare by identity because Throwable does not override equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ApiResponse) return false
        return code == other.code &&
                body == other.body &&
                isSuccessful == other.isSuccessful &&
                errorMessage == other.errorMessage &&
                exception == other.exception &&
                headers == other.headers
    }
}
