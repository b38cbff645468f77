/*
 * Lists the user's scheme memberships as cards. Each card shows the name, member number, join
 * date, website and support links, a branding icon and a last-updated line. Tapping the
 * last-updated text or the refresh icon asks the RefreshListener to check that scheme for updates;
 * a long press first resets the scheme's stored delta token for a full refresh. The last-updated
 * view's tag acts as a per-row busy flag that blocks repeat requests until the row is bound again.
 * Retired memberships hide the refresh line and show a retired notice instead.
 */
package app.ui.adapters;

import app.core.cards.listeners.RefreshListener;
import app.storage.facade.CardUpdater.SchemeDb;
import app.cards.util.DateUtils2;
import app.cards.util.Navigator;
import app.cards.util.SchemeHelper;

import android.content.Context;
import android.rpl.skillswallet.models.SchemeBranding;
import android.rpl.skillswallet.models.SchemeMembership;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rpl.vircarda.R;

public class SchemeMembershipAdapter extends RecyclerView.Adapter<SchemeMembershipAdapter.SchemeMembershipViewHolder>
{
    private List<SchemeMembership> schemeMemberships;
    private Context context;
    /**
     * Receives refresh requests for a scheme, identified by both its getGlobalSchemeID and
     * getMsSchemeID values.
     */
    private RefreshListener refreshListener;

    public SchemeMembershipAdapter(Context context,
                                   List<SchemeMembership> schemeMemberships,
                                   RefreshListener refreshListener)
    {
        this.schemeMemberships = schemeMemberships;
        this.context = context;
        this.refreshListener = refreshListener;
    }

    @Override
    public SchemeMembershipAdapter.SchemeMembershipViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater      = LayoutInflater.from(parent.getContext());
        int listItemLayout           = R.layout.scheme_membership_card_layout;
        boolean shouldAttachToParent = false;
        // Inflated without attaching, because RecyclerView adds the view itself; the parent is
        // still passed so the layout params come from it.
        View view                    = inflater.inflate(listItemLayout, parent, shouldAttachToParent);

        return new SchemeMembershipAdapter.SchemeMembershipViewHolder(view);
    }

    /**
     * Returning true consumes the long press, so the click handler on the same view does not also
     * fire.
     */
    private boolean onRefreshLongClick(SchemeMembershipViewHolder holder, SchemeMembership membership, View v)
    {
        refreshScheme(holder, membership, true);

        return true;
    }

    private void refreshScheme(SchemeMembershipViewHolder holder,
                               SchemeMembership membership,
                               boolean longClick)
    {
        //
        // Check if a refresh request is already in progress
        //
        if (holder.lastUpdatedView.getTag().toString() == "1") return;

        // Only a long press resets the scheme's delta token, and the reset happens before
        // refreshScheme is called on the listener.
        if (longClick) SchemeDb.resetRenderResourceDeltaToken(membership.getMsSchemeID());

        // The tag is "1" only while a request started here is pending. The == check above matches
        // because this stores the same string literal, and a String's toString returns that same
        // object. Binding sets the tag to "" before wiring the handlers, so the tag is non-null
        // whenever they run, and a rebind clears the busy flag.
        holder.lastUpdatedView.setTag("1");
        // This text keeps showing the row as busy until a later bind replaces it.
        holder.lastUpdatedView.setText(longClick ? "Full scheme refresh started..." : "Checking for updates...");

        refreshListener.refreshScheme(membership.getGlobalSchemeID(), membership.getMsSchemeID());
    }

    private void onWebsiteClick(SchemeMembership membership, View v)
    {
        Navigator.openUrl(context, membership.getWebsite());
    }

    private void onSupportNumberClick(SchemeMembership membership, View v)
    {
        Navigator.dialPhone(context, membership.getSupportNumber());
    }

    private void onRefreshClick(SchemeMembershipViewHolder holder, SchemeMembership membership, View v)
    {
        refreshScheme(holder, membership, false);
    }

    @Override
    public void onBindViewHolder(SchemeMembershipViewHolder holder, int listPosition)
    {
        // A null list binds nothing, and getItemCount is 0 in that case.
        if (schemeMemberships != null && listPosition <= schemeMemberships.size())
        {
            SchemeMembership membership = schemeMemberships.get(listPosition);

            holder.schemeName.setText(membership.getSchemeName());
            holder.memberNumber.setText(membership.getSchemeMemberNumber());
            holder.joinDate.setText(DateUtils2.formatMillis(membership.getDateJoinedMillSecs(), "dd MMM yyyy"));
            // Html.fromHtml turns the font tag into a coloured span; the support number is wrapped
            // the same way below.
            holder.websiteView.setText(Html.fromHtml("<font color=#00ccff>Visit website</font>"));
            holder.websiteView.setClickable(true);
            holder.websiteView.setOnClickListener(v -> onWebsiteClick(membership, v));

            holder.supportNumberView.setText(Html.fromHtml(String.format("<font color=#00ccff>%s</font>", membership.getSupportNumber())));
            holder.supportNumberView.setClickable(true);
            holder.supportNumberView.setOnClickListener(v -> onSupportNumberClick(membership, v));

            // Clears any icon left in a recycled holder before adding this scheme's icon, so rows
            // never stack icons. With no branding image, the container stays empty.
            holder.iconContainer.removeAllViews();

            SchemeBranding branding = SchemeHelper.createSchemeBranding(context, membership.getGlobalSchemeID());

            if (branding != null && branding.imageView != null)
            {
                // LinearLayout.LayoutParams takes these as pixels, so the 150 by 150 icon's
                // on-screen size varies with screen density.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(150, 150);

                branding.imageView.setLayoutParams(layoutParams);
                // Gives the added image a fresh unique view id.
                branding.imageView.setId(View.generateViewId());

                holder.iconContainer.addView(branding.imageView);
            }

            if (! membership.isRetired())
            {
                // With 12 render items and 4 images, the line ends with "[12/4]", after the
                // formatted date and time.
                String lastUpdated =
                   String.format("Last updated: %s  [%d/%d]",
                   DateUtils2.formatDateTime(membership.getLastUpdated(), "dd-MMM-yyyy", "HH:mm:ss"),
                   membership.getRenderItemCount(),
                   membership.getRenderImageCount());

                holder.lastUpdatedView.setText(lastUpdated);
                holder.lastUpdatedView.setTag("");

                // The text and the icon share one click handler and one long-click handler, so
                // either view triggers the same refresh for this holder and membership.
                View.OnClickListener refreshRequest = (rv) -> onRefreshClick(holder, membership, rv);

                View.OnLongClickListener fullRefreshRequest = (rv) -> onRefreshLongClick(holder, membership, rv);

                holder.lastUpdatedView.setClickable(true);
                holder.lastUpdatedView.setOnClickListener(refreshRequest);
                holder.lastUpdatedView.setOnLongClickListener(fullRefreshRequest);
                holder.refreshIcon.setClickable(true);
                holder.refreshIcon.setOnClickListener(refreshRequest);
                holder.refreshIcon.setOnLongClickListener(fullRefreshRequest);
            }

            // Retired rows get neither the busy tag nor the refresh handlers set here, and their
            // refresh line is hidden.
            holder.retiredContainer.setVisibility(membership.isRetired() ? View.VISIBLE : View.GONE);
            holder.lastUpdatedContainer.setVisibility(membership.isRetired() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getItemCount()
    {
        return schemeMemberships != null ? schemeMemberships.size() : 0;
    }

    public void setMemberships(List<SchemeMembership> memberships)
    {
        // A null list is ignored and the current rows stay.
        if (memberships == null) return;

        // Copies into a new list, so later changes to the caller's list do not reach the adapter,
        // then redraws every row.
        schemeMemberships = new ArrayList<SchemeMembership>();

        schemeMemberships.addAll(memberships);

        notifyDataSetChanged();
    }

    /**
     * Holds the card's views, looked up once per inflated card.
     */
    public static class SchemeMembershipViewHolder extends RecyclerView.ViewHolder
    {
        private TextView schemeName;
        private TextView memberNumber;
        private TextView joinDate;
        private TextView websiteView;
        private TextView supportNumberView;
        private TextView lastUpdatedView;

        private LinearLayout iconContainer;
        private ImageView refreshIcon;
        private LinearLayout lastUpdatedContainer;
        private LinearLayout retiredContainer;

        public SchemeMembershipViewHolder(View itemView)
        {
            super(itemView);

            schemeName           = itemView.findViewById(R.id.tv_SchemeMembership_SchemeName);
            memberNumber         = itemView.findViewById(R.id.tv_SchemeMembership_MemberNumber);
            joinDate             = itemView.findViewById(R.id.tv_SchemeMembership_JoinDate);
            websiteView          = itemView.findViewById(R.id.tv_SchemeMembership_Website);
            supportNumberView    = itemView.findViewById(R.id.tv_SchemeMembership_SupportNumber);
            lastUpdatedView      = itemView.findViewById(R.id.tv_SchemeMembership_LastUpdated);

            iconContainer        = itemView.findViewById(R.id.ll_SchemeMembership_IconContainer);
            refreshIcon          = itemView.findViewById(R.id.icon_SchemeMembership_RefreshRenderResources);
            lastUpdatedContainer = itemView.findViewById(R.id.ll_SchemeMembership_LastUpdated);
            retiredContainer     = itemView.findViewById(R.id.ll_SchemeMembership_IsRetired);
        }
    }
}
