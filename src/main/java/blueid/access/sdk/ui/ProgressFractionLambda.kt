/*
 * Divides the non-null progress by 100, so 50 gives 0.5; null throws.
 */
package blueid.access.sdk.ui

internal class ProgressFractionLambda(private val progress: BlueTaskViewState): () -> Float {
    override fun invoke(): Float = progress.progress!! / 100f
}
