package rpl.vircarda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.rpl.skillswallet.activities.DashboardActivity;
import android.rpl.skillswallet.activities.DisplayCardActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DisplayCardTest {

    @Test
    public void tabsShowTheCardItsQrCodeCoreDataAndQualificationsByCategory() {
        Wallet.onboard("CSCS-100234", "1234", "alan@example.com");
        DashboardActivity dash = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ArrayList<View> card = new ArrayList<>();
        dash.getWindow().getDecorView().findViewsWithText(card, "Card", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        card.get(0).performClick();

        DisplayCardActivity display = Wallet.next(DisplayCardActivity.class);
        TabLayout tabs = display.findViewById(R.id.tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) titles.add(tabs.getTabAt(i).getText().toString());
        assertEquals(List.of("Card", "Read Card", "Core Data", "Other Data"), titles);
        TestEnv.waitFor("the card tab", () -> display.findViewById(R.id.txtDisplaySchemeNumber) != null);
        assertEquals("CSCS-100234", text(display, R.id.txtDisplaySchemeNumber));
        assertEquals("0300 555 0101", text(display, R.id.txtSupportNumber));
        assertNotNull(((ImageView) display.findViewById(R.id.img_show_card_front)).getDrawable());

        select(tabs, 1);
        TestEnv.waitFor("the QR code", () -> ((ImageView) display.findViewById(R.id.card_qrcode)).getDrawable() != null);

        select(tabs, 2);
        TestEnv.waitFor("the core data", () -> display.findViewById(R.id.core_data_issued_to) != null);
        assertEquals("Mr Alan Smith", text(display, R.id.core_data_issued_to));
        assertEquals("CSCS-100234", text(display, R.id.core_data_scheme_reg_no));
        assertEquals("31 May 2027", text(display, R.id.core_data_expires));
        assertEquals("01 Jun 2022", text(display, R.id.core_data_issued_date));
        assertEquals("Gold Card", text(display, R.id.core_data_card_type));
        assertEquals("Employer:", text(display, R.id.txtCustomFieldLabel));
        assertEquals("Acme Build Ltd", text(display, R.id.txtCustomFieldValue));

        select(tabs, 3);
        TestEnv.waitFor("the qualifications", () -> display.findViewById(R.id.listViewQuals) != null
                && ((ListView) display.findViewById(R.id.listViewQuals)).getAdapter() != null);
        ListView quals = display.findViewById(R.id.listViewQuals);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < quals.getAdapter().getCount(); i++) {
            View row = quals.getAdapter().getView(i, null, quals);
            boolean heading = row.findViewById(R.id.cscs_qual_list_header_title_layout).getVisibility() == View.VISIBLE;
            rows.add(heading ? "# " + text(row, R.id.cscs_qual_list_header_title) : text(row, R.id.cscs_qual_list_title)
                    + " | " + text(row, R.id.cscs_qual_list_expiry_date) + " | " + text(row, R.id.file_attachments_download_msg));
        }
        assertEquals(List.of("# Health and Safety",
                "Health, Safety and Environment Test | 01-Jun-2026 | 1 attachment (click to download)",
                "# Trade",
                "NVQ Level 3 Trowel Occupations | 31-Dec-9999 | 1 attachment (click to download)"), rows);
    }

    private static void select(TabLayout tabs, int tab) {
        tabs.getTabAt(tab).select();
        TestEnv.waitFor("tab " + tab, () -> tabs.getSelectedTabPosition() == tab);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
