package android.rpl.skillswallet.activities;

import app.cards.util.Navigator;
import app.cards.util.SchemeHelper;
import app.storage.facade.CardUpdater;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import rpl.vircarda.R;

/**
 * Lists the active schemes stored on the device. Choosing one opens add-cards for it and closes
 * this screen.
 */
public class SelectSchemeActivity extends AppCompatActivity {


    Cursor schemesCursor = null;
    private ListView schemeList;
    private LinearLayout mainContainer;
    final String logTag = getClass().getName();
    /**
     * Paired by position with viewIds, so column FriendlyName fills R.id.scheme_friendly_name.
     * Both arrays must stay the same length.
     */
    private String[] columnNames = new String[] { "FriendlyName" };
    private int[] viewIds = new int[] { R.id.scheme_friendly_name };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_scheme);
        mainContainer = findViewById(R.id.main_container);
        schemeList = findViewById(R.id.listSchemes);
        schemeList.setOnItemClickListener((parent, view, position, id) -> onSchemeItemClicked(parent, view, position, id));
        // Build the adapter off the main thread, then show the list on the main thread
        Single.fromCallable(() -> createSchemeAdapter()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe((adapter) -> showSchemeList(adapter));
    }

    /**
     * Runs on an io thread. Revoked schemes are deleted first so they never appear in the list.
     * SimpleCursorAdapter needs an _id column in the cursor. Flags 0 registers no content
     * observer, so the adapter does not requery by itself.
     */
    private SimpleCursorAdapter createSchemeAdapter() {
        SchemeHelper.deleteRevokedSchemes();
        schemesCursor = CardUpdater.SchemeDb.getAllActiveSchemesCursor(this, schemesCursor);
        return new SimpleCursorAdapter(
                this,
                R.layout.listitem_scheme_list,
                schemesCursor,
                columnNames,
                viewIds,
                0);
    }

    private void showSchemeList(SimpleCursorAdapter adapter) {
        // Destroyed while the query ran: onDestroy found no cursor, so the one opened is closed here.
        if (isDestroyed()) {
            adapter.getCursor().close();
            return;
        }
        schemeList.setAdapter(adapter);
        // The container becomes visible only after the adapter is in place.
        mainContainer.setVisibility(View.VISIBLE);
    }

    private void onSchemeItemClicked(AdapterView parent, View view, int position, long id) {
        Cursor schemeCursor = (Cursor) parent.getItemAtPosition(position);
        // Column index 1 must hold the global scheme id in the cursor from getAllActiveSchemesCursor.
        // A null id opens nothing. The cursor is the adapter's own, so it stays open for the list
        // and onDestroy closes it.
        String globalSchemeId = schemeCursor.getString(1);
        if (globalSchemeId != null) {
            selectScheme(globalSchemeId);
        }
    }

    private void selectScheme(String schemeId) {
        Navigator.openAddCards(this, schemeId, false);
        // Finishing means Back from add-cards skips this list.
        finish();
    }

    public void onClickAddScheme(View v) {
        Navigator.openSchemeVerification(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_scheme, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_select_scheme_menu_info) {
                Navigator.openSchemeMemberships(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        // A failure in close is only printed, so super.onDestroy always runs.
        if (schemesCursor != null) {
            Log.d(logTag, "onPause...closing schemesCursor");
            try {
                schemesCursor.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroy();
    }
}
