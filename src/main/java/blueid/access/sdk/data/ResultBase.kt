/*
 * Sealed root of results such as SuccessResult and ErrorResult; out T lets Nothing-typed results
 * fit anywhere.
 */
package blueid.access.sdk.data

sealed class ResultBase<out T>
