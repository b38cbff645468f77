/*
 * Renders a list of CardItem entries that mixes section headings with qualifications. Heading rows
 * show only a description. Qualification rows show a title, an optional expiry date that turns red
 * once expired, and an attachment summary; tapping the summary passes that item's files to the
 * host's showAttachments. The host Context must be an Activity, for its inflater, and an
 * AttachmentActionListener, cast once in the constructor.
 */
package app.ui.adapters;

import app.wallet.core.common.AttachmentActionListener;
import app.card.tabs.CardItem;
import app.cards.util.DateUtils2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.rpl.skillswallet.models.RPLDownloadFile;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import rpl.vircarda.R;

//
// Array adapter used to populate CSCS qualifications.
//
public class CscsQualificationAdapter extends ArrayAdapter<CardItem>
{
    List<CardItem>      qualifications = null;
    Context             context;
    AttachmentActionListener listener;
    /**
     * These three views are overwritten on each getView call, so they always refer to the most
     * recently built row, not to any particular position.
     */
    LinearLayout        attachmentsContainer;
    ImageView           attachmentsIcon;
    TextView            attachmentsMessage;

    public CscsQualificationAdapter(Context mContext, List<CardItem> qualItems)
    {
        super(mContext, R.layout.listitem_cscs_qual, qualItems);

        context         = mContext;
        qualifications  = qualItems;

        // Because the cast happens here, a Context without the listener interface fails with
        // ClassCastException when the adapter is built.
        listener        = (AttachmentActionListener)mContext;
    }

    private void onAttachmentClick(int position, View v)
    {
        // Uses the position captured when the row was bound, so it shows the files of whatever
        // item sits at that index when the tap happens.
        listener.showAttachments(qualifications.get(position).files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        // Every call inflates a fresh row rather than reusing convertView, so the visibilities set
        // below always start from the layout defaults.
        View row                =
             inflater.inflate(R.layout.listitem_cscs_qual, parent, false);

        attachmentsContainer    = row.findViewById(R.id.file_attachments_container);
        attachmentsIcon         = row.findViewById(R.id.file_attachments_icon);
        attachmentsMessage      = row.findViewById(R.id.file_attachments_download_msg);
        TextView title          = row.findViewById(R.id.cscs_qual_list_title);

        // A category heading is drawn as a section header. Only its description shows, and the title,
        // expiry and attachment views are hidden.
        if (qualifications.get(position).isCategoryHeading)
        {
            TextView headerTitle =
               row.findViewById(R.id.cscs_qual_list_header_title);

            headerTitle.setText(qualifications.get(position).description);

            row.findViewById(R.id.cscs_qual_list_header_title_layout).setVisibility(View.VISIBLE);

            title.setVisibility(View.GONE);

            row.findViewById(R.id.expiry_date_container).setVisibility(View.GONE);

            attachmentsContainer.setVisibility(View.GONE);
        }
        else
        {
            List<RPLDownloadFile> files = qualifications.get(position).files;

            if ((files != null) && (qualifications.get(position).files.size() > 0))
            {
                int    attachmentCount = qualifications.get(position).files.size();
                String message         = "";

                // Builds the plural suffix: a count of 1 gives "1 attachment (click to download)",
                // and a count of 3 gives "3 attachments (click to download)".
                message  = attachmentCount == 1 ? "" : "s";
                message += " (click to download)";

                attachmentsMessage.setText(String.valueOf(attachmentCount) + " attachment" + message);

                attachmentsIcon.setImageResource((qualifications.get(position).files.size() == 1) ?
                                                 R.drawable.file_attachment_single               :
                                                 R.drawable.file_attachment_multiple);

                attachmentsContainer.setOnClickListener(attachment -> onAttachmentClick(position, attachment));

                attachmentsContainer.setVisibility(View.VISIBLE);
            }
            else attachmentsContainer.setVisibility(View.GONE);

            String cscsTitle = qualifications.get(position).title;

            // A null title is shown as empty text.
            cscsTitle = cscsTitle != null ? cscsTitle : "";

            title.setText(cscsTitle);

            TextView expiryTitle = row.findViewById(R.id.cscs_qual_list_expiry_date_title);
            TextView expiryDate  = row.findViewById(R.id.cscs_qual_list_expiry_date);

            Date qualExpiry      = qualifications.get(position).expiry;

            //
            // We assume a null date means no expiry date
            //
            if (qualExpiry != null)
            {
                expiryDate.setText(DateUtils2.formatDate(qualExpiry, "dd-MMM-yyyy"));

                // An expired date swaps the label to the expired string and colours the date red.
                // Otherwise the date keeps the colour from the freshly inflated layout.
                if (DateUtils2.isExpired(qualExpiry.getTime()))
                {
                    expiryTitle.setText(R.string.other_data_qual_expired);
                    expiryDate.setTextColor(Color.RED);
                }
                else expiryTitle.setText(R.string.other_data_qual_expires);

                expiryTitle.setVisibility(View.VISIBLE);
                expiryDate.setVisibility(View.VISIBLE);
            }
            else
            {
                expiryTitle.setVisibility(View.GONE);
                expiryDate.setVisibility(View.GONE);
            }
        }

        return row;
    }
}
