package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.rpl.skillswallet.activities.IAMListActivity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.dialog.InAppMessageDialog;
import app.storage.facade.CardUpdater;

@RunWith(AppTestRunner.class)
public class InAppMessageTest {

    @Test
    public void listOpenAnswerAndPostStats() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        IAMListActivity screen = Robolectric.buildActivity(IAMListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.iam_recycler_view);
        TestEnv.waitFor("the messages to be listed", () -> list.getChildCount() == 2);
        assertEquals("Site induction feedback", text(list.getChildAt(0), R.id.iam_list_title));
        assertEquals("Welcome to Vircarda", text(list.getChildAt(1), R.id.iam_list_title));
        TestEnv.waitFor("the Delivered stats to be posted", () -> TestEnv.server().iamStats().size() == 2);

        list.getChildAt(0).findViewById(R.id.iam_list_message_container).performClick();
        View dialog = shownDialog(screen).getView();
        assertEquals("Site induction feedback", text(dialog, R.id.iam_title));
        assertEquals("Did you receive a site induction on your first day? Please tell us.", text(dialog, R.id.iam_message));
        assertTrue(text(dialog, R.id.iam_date_received).startsWith("Received: 02/12/2024 "));
        assertEquals("Yes", text(dialog, R.id.iam_btn_action_one));
        assertEquals("No", text(dialog, R.id.iam_btn_action_two));
        assertEquals("More info", text(dialog, R.id.iam_btn_action_three));
        assertEquals(2, ((android.view.ViewGroup) dialog.findViewById(R.id.iam_attachments_container)).getChildCount());

        dialog.findViewById(R.id.iam_btn_action_one).performClick();
        TestEnv.waitFor("the answer to reach the server", () -> TestEnv.server().outbox().contains("result for iam-0002 from [CSCS-100234]: yes"));
        TestEnv.waitFor("the dialog to close", () -> shownDialogs(screen).isEmpty());
        assertEquals("Thank you, your answer has been sent", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.iam_list_read_dot).getVisibility());
        TestEnv.waitFor("the Read and ButtonClick stats to be posted", () -> TestEnv.server().iamStats().size() == 4);
        assertEquals(List.of("iam-0001 Delivered", "iam-0002 Delivered", "iam-0002 Read", "iam-0002 ButtonClick"), TestEnv.server().iamStats());
        assertEquals(0, CardUpdater.NotificationDb.getIamStats().size());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static InAppMessageDialog shownDialog(IAMListActivity screen) {
        TestEnv.waitFor("the message dialog", () -> !shownDialogs(screen).isEmpty());
        return (InAppMessageDialog) shownDialogs(screen).get(0);
    }

    static List<Fragment> shownDialogs(IAMListActivity screen) {
        List<Fragment> dialogs = new java.util.ArrayList<>(screen.getSupportFragmentManager().getFragments());
        dialogs.removeIf(f -> !(f instanceof InAppMessageDialog));
        return dialogs;
    }
}
