package app.core.cards.listeners;

/**
 * Told when a render resource download has finished.
 */
@FunctionalInterface
public interface SchemeRefreshHandler {
    void onSchemeRefreshed(boolean schemeRefreshSuccess);
}
