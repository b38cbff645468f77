package app.core.cards.listeners;

public interface RefreshListener {
    /**
     * schemeId is the global scheme id; tag is the MS scheme id.
     */
    void refreshScheme(String schemeId, String tag);
}
