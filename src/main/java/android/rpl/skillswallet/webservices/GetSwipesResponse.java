/*
 * Swipe list result; lastUpdated comes back as a string, not a Date.
 */
package android.rpl.skillswallet.webservices;

import android.rpl.skillswallet.models.Swipe;

import java.util.List;

public class GetSwipesResponse {
    public boolean success;
    public List<Swipe> swipes;
    public String lastUpdated;
}
