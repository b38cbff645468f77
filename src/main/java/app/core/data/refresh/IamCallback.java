package app.core.data.refresh;

/**
 * Told when an in-app message fetch has finished.
 */
public interface IamCallback {
    void onComplete();

    void onError(Exception e);
}
