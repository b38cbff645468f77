package app.core.cards.listeners;

public interface RefreshListener {
    /**
     * schemeId is the global scheme id; msSchemeId is the MS scheme id.
     */
    void refreshScheme(String schemeId, String msSchemeId);
}
