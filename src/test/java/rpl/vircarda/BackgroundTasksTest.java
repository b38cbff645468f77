package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.rpl.skillswallet.backgroundservices.CardDataRenderRefreshTask;
import android.rpl.skillswallet.backgroundservices.RenderResourcesRefreshTask;
import android.rpl.skillswallet.backgroundservices.ServerCardReconciliationTask;
import android.rpl.skillswallet.global.CardStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.cards.util.SwipeTaskStarter;
import app.storage.facade.CardUpdater;

/** The background jobs, started the way the dashboard starts them, against the stand-in server. */
@RunWith(AppTestRunner.class)
public class BackgroundTasksTest {
    /**
     * The serial number of the onboarded card; the server's changeCard calls and the database
     * lookups are both keyed on it.
     */
    private static final String CARD = "CSCS0001000001";
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void reconciliationMarksACardTheSchemeDeactivated() throws Exception {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        List<Intent> done = Jobs.listen("SERVER_CARD_RECONCILIATION_TASK_COMPLETED");
        // The card is changed on the server before the job runs, so reconciliation finds a
        // difference; with these arguments the test expects the stored card to end as
        // DEACTIVATED_ON_SERVER.
        TestEnv.server().changeCard(CARD, false, false, "");

        // Enqueueing only queues the job; nothing runs until Jobs.runNext. The id "run-1" is
        // expected back on the completion broadcast.
        ServerCardReconciliationTask.enqueue(app, new Intent(app, ServerCardReconciliationTask.class)
                .putExtra("SERVER_CARD_RECONCILIATION_TASK_ID", "run-1"));
        Jobs.runNext();
        // The test polls for the broadcast instead of asserting straight after runNext, because
        // the broadcast may arrive later than runNext returns.
        TestEnv.waitFor("the reconciliation broadcast", () -> done.size() == 1);
        assertEquals("run-1", done.get(0).getStringExtra("SERVER_CARD_RECONCILIATION_TASK_ID"));
        // The default is true, so this passes only if the extra is present and false.
        assertFalse(done.get(0).getBooleanExtra("SERVER_CARD_RECONCILIATION_FAILED_NO_AUTH", true));
        assertEquals(CardStatus.DEACTIVATED_ON_SERVER, CardUpdater.CardDb.getCard(CARD, false, false, false).CardState);
    }

    @Test
    public void reconciliationFlagsACardTheRefreshThenFetches() throws Exception {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        List<Intent> done = Jobs.listen("SERVER_CARD_RECONCILIATION_TASK_COMPLETED", "CARD_RENDER_UPDATED",
                "BROADCAST_ACTION_CARD_DATA_REFRESH_TASK_COMPLETED");
        // With these arguments the card stays on the device, but reconciliation marks its data
        // dirty for the refresh job.
        TestEnv.server().changeCard(CARD, true, true, "");
        ServerCardReconciliationTask.enqueue(app, new Intent(app, ServerCardReconciliationTask.class)
                .putExtra("SERVER_CARD_RECONCILIATION_TASK_ID", "run-1"));
        Jobs.runNext();
        TestEnv.waitFor("the reconciliation broadcast", () -> done.size() == 1);
        assertTrue(CardUpdater.CardDb.getCard(CARD, false, false, false).isCardDataDirty);

        CardDataRenderRefreshTask.startRefresh(app, new Intent(app, CardDataRenderRefreshTask.class));
        Jobs.runNext();
        // Three broadcasts in all: the earlier reconciliation one, then a render update (index 1)
        // and the data refresh completion (index 2).
        TestEnv.waitFor("the refresh broadcasts", () -> done.size() == 3);
        assertEquals(CARD, done.get(1).getStringExtra("CARD_RENDER_SERIAL_NUMBER_UPDATED"));
        // The default is false, so the extra must be present and true.
        assertTrue(done.get(2).getBooleanExtra("Success", false));
        assertFalse(CardUpdater.CardDb.getCard(CARD, false, false, false).isCardDataDirty);
        // The refresh left no follow-up job queued.
        assertTrue(Jobs.idle());
    }

    @Test
    public void swipeRefreshSavesNewReadsOnce() throws Exception {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        List<Intent> done = Jobs.listen("BROADCAST_ACTION_SWIPE_REFRESH_TASK_COMPLETED");

        SwipeTaskStarter.start(app);
        // One start leads to two SwipeRefreshTask runs before the broadcast; runNext returns the
        // name of the job it ran.
        assertEquals("SwipeRefreshTask", Jobs.runNext());
        assertEquals("SwipeRefreshTask", Jobs.runNext());
        TestEnv.waitFor("the swipe broadcast", () -> done.size() == 1);
        // Two reads are saved from the server.
        assertEquals(2, CardUpdater.SwipeDb.getSwipeCount());

        SwipeTaskStarter.start(app);
        Jobs.runNext();
        TestEnv.waitFor("the second swipe broadcast", () -> done.size() == 2);
        assertTrue(Jobs.idle());
        // A second refresh that fetches the same reads still leaves two, so reads already saved
        // are not stored again.
        assertEquals(2, CardUpdater.SwipeDb.getSwipeCount());
    }

    @Test
    public void renderResourcesRefreshDownloadsMissingResources() throws Exception {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        String msSchemeId = CardUpdater.SchemeDb.getSchemeByGlobalId("CSCS").msSchemeID;
        // Clearing the delta token makes the scheme's render resources count as missing, which the
        // next assertion confirms before the job runs.
        CardUpdater.SchemeDb.resetRenderResourceDeltaToken(msSchemeId);
        assertFalse(CardUpdater.SchemeDb.getSchemeByMsIdQuiet(msSchemeId).renderResourcesExist());

        RenderResourcesRefreshTask.startRenderRefresh(app, new Intent(app, RenderResourcesRefreshTask.class));
        Jobs.runNext();
        // The test polls until the downloaded resources are present.
        TestEnv.waitFor("the render resources", () -> CardUpdater.SchemeDb.getSchemeByMsIdQuiet(msSchemeId).renderResourcesExist());
    }
}
