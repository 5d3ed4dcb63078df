package blueid.access.sdk.data;

/**
 * Exposes only the Companion instance, created once at class initialization.
 */
public abstract class ErrorStates {
    public static final TaskResultFactory instance = TaskResultFactory.INSTANCE;
}
