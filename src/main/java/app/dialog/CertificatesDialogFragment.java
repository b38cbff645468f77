/*
 * Shows the certificates in the public certificates field as a titled list dialog, with each row
 * built by CertificateListAdapter from the public context field. Callers must set both fields
 * before onCreateView runs, because they are read only there and passed unchanged to the adapter.
 */
package app.dialog;

import app.ui.adapters.CertificateListAdapter;
import app.wallet.core.common.Attachment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import java.util.List;

public class CertificatesDialogFragment extends DialogFragment {

    private ListView certificateList;
    public Context context;
    public List<Attachment> certificates;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View certificateView = li.inflate(rpl.vircarda.R.layout.certificatesdialogfragment, container, false);

        // Retaining the instance keeps the assigned context and certificates fields across
        // configuration changes, and onDestroyView checks this flag before it clears the dismiss
        // message.
        setRetainInstance(true);

        certificateList = certificateView.findViewById(rpl.vircarda.R.id.lvCertificates);
        CertificateListAdapter certificateListAdapter = new CertificateListAdapter(context, rpl.vircarda.R.layout.certificatelistitem, certificates);

        certificateList.setAdapter(certificateListAdapter);

        getDialog().setTitle("Certificates");

        return certificateView;
    }

    @Override
    public void onDestroyView() {
        // The dismiss message is cleared only when a dialog exists and getRetainInstance() is true, and always
        // before super.onDestroyView() runs.
        Dialog dlg = getDialog();
        if (dlg != null && getRetainInstance())
            dlg.setDismissMessage(null);
        super.onDestroyView();
    }
}
