package blueid.access.sdk.data;

/**
 * Exposes only the result factory that task handlers return through.
 */
public abstract class ErrorStates {
    public static final TaskResultFactory instance = TaskResultFactory.INSTANCE;
}
