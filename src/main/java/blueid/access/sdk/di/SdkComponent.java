package blueid.access.sdk.di;

/**
 * Declares no members; the component's providers are reached as public fields instead.
 */
public interface SdkComponent {

}
