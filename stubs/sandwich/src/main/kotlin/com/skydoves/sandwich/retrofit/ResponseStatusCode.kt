// Stands in for com.github.skydoves:sandwich-retrofit's `Response.statusCode`.
// Own code, written from the SDK's callers.
package com.skydoves.sandwich.retrofit

import com.skydoves.sandwich.StatusCode
import retrofit2.Response

/** The HTTP status of this response as a [StatusCode]; codes it does not name give Unknown. */
val Response<*>.statusCode: StatusCode
    get() = StatusCode.of(code())
