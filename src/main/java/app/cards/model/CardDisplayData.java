package app.cards.model;

import app.card.tabs.CardDetails;

/**
 * Card data that needs to be displayed, including qualifications.
 */
public class CardDisplayData extends CardDetails {
}
