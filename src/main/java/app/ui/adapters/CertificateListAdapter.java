/*
 * Fills a list with one row per Attachment, showing its file name. Tapping a row asks the hosting
 * Context, which must implement AttachmentActionListener, to download that file by id and name.
 */
package app.ui.adapters;

import app.wallet.core.common.Attachment;
import app.wallet.core.common.AttachmentActionListener;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import rpl.vircarda.R;

//
// Array adapter used to populate Certificates.
//
public class CertificateListAdapter extends ArrayAdapter<Attachment>
{
    private Context                    context;
    private LayoutInflater             inflater;
    private List<Attachment>           attachments;

    public CertificateListAdapter(Context mContext, int resource, List<Attachment> certificates)
    {
        super(mContext, resource, certificates);

        this.attachments = certificates;
        this.inflater    = LayoutInflater.from(mContext);
        this.context     = mContext;
    }

    //
    // ViewHolder design pattern
    //
    static class CertificateViewHolder
    {
        LinearLayout container;
        TextView     titleView;
    }

    private void onAttachmentClick(Attachment attachment, View v)
    {
        // The cast happens at click time, so a Context that does not implement the listener fails
        // with ClassCastException only when a row is tapped.
        AttachmentActionListener listener = (AttachmentActionListener)context;

        listener.downloadAttachment(attachment.getFileid(), attachment.getFilename());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CertificateViewHolder holder;

        // A new row is inflated on every call and the holder stays local, so nothing from
        // convertView is carried over.
        final View row = inflater.inflate(R.layout.certificatelistitem, null);

        holder            = new CertificateViewHolder();
        holder.container  = row.findViewById(R.id.llDownloadFileItem);
        holder.titleView  = row.findViewById(R.id.txtCertificateName);

        final Attachment attachment = attachments.get(position);

        // A null attachment returns the bare row with no text, tag or click handler.
        if (attachment != null)
        {
            holder.titleView.setText(attachment.getFilename());

            holder.container.setOnClickListener(v -> onAttachmentClick(attachment, v));

            row.setTag(attachment.getFileid());
        }

        return row;
    }
}
