/*
 * Shows server notifications in a RecyclerView and tracks which rows the user has picked. Each
 * bind fills the title, message, timestamp and logo, sets bold or normal styling by read state,
 * shows an attachment marker, and routes taps and long presses to a NotificationListener by
 * position. Picking is position based: toggleSelection updates two SparseBooleanArrays, records
 * the row as the pending flip and rebinds it, and bindFlipState then shows the tick or logo side
 * and plays one flip. clearSelections and beginDeletion control whether unpicked rows animate back
 * to the logo.
 */
package app.ui.adapters;

import app.wallet.core.anim.FlipAnimator;
import app.cards.util.DateTimeFormat;
import app.cards.util.RichNotificationIcons;

import android.content.Context;
import android.graphics.Typeface;
import android.rpl.skillswallet.models.InAppMessageAttachment;
import android.rpl.skillswallet.models.RichNotificationOptions;
import android.rpl.skillswallet.models.ServerNotification;
import android.util.SparseBooleanArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import rpl.vircarda.R;

//
// Scrollable view using RecyclerView for user messages
//

public final class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.NotificationViewHolder> {
  private boolean selectionMode;
  private final String logTag = "IAM_ListRepo";
  private final NotificationListener listener;
  private final List<ServerNotification> notifications;
  private final Context context;
  /**
   * Holds the position whose next bind plays a flip animation. A value of -1 means none, and it
   * returns to -1 once that animation starts.
   */
  private int pendingFlipPosition;
  /**
   * flippedPositions is the selection reported by getSelectedItemCount and getSelectedItems.
   * selectedPositions also drives the flip back while selectionMode is on.
   */
  private final SparseBooleanArray flippedPositions;
  /**
   * Keeps the positions picked since the last beginDeletion; unlike flippedPositions, it survives
   * clearSelections.
   */
  private final SparseBooleanArray selectedPositions;

  private final void resetPendingFlip() {
    this.pendingFlipPosition = -1;
  }

  /**
   * A view left rotated by an earlier flip is turned back face-on, so a recycled row does not show
   * half-turned.
   */
  private final void resetFlip(View view) {
    if (view.getRotationY() != 0.0F) {
      view.setRotationY(0.0F);
    }

  }

  private final void bindAttachmentIcon(NotificationViewHolder holder, ServerNotification message) {
    RichNotificationOptions options = message.getRichNotificationOptions();
    // Null options are treated the same as having no attachments.
    InAppMessageAttachment[] attachments = options != null ? options.InAppMessageAttachments : null;

    if (attachments != null) {
      for (InAppMessageAttachment attachment : message.getRichNotificationOptions().InAppMessageAttachments) {
        Boolean isAttachment = attachment.isAttachment;
        // A null isAttachment counts as false. The first true one shows the icon and stops the
        // scan; if none is found, the icon is hidden.
        if (isAttachment != null && isAttachment) {
          holder.getAttachmentIcon().setVisibility(View.VISIBLE);
          return;
        }
      }
    }

    holder.getAttachmentIcon().setVisibility(View.GONE);
  }

  private final void bindClickListeners(NotificationViewHolder holder, final int position) {
    // Each handler keeps the position from this bind and passes that int to the listener, not the
    // row's current adapter position.
    holder.getLogoContainer().setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View view) {
        NotificationListAdapter.this.getListener().onLogoClick(position);
      }
    });
    holder.getMessageContainer().setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View it) {
        NotificationListAdapter.this.getListener().onItemClick(position);
      }
    });
    holder.getMessageContainer().setOnLongClickListener(new android.view.View.OnLongClickListener() {

      @Override
      public final boolean onLongClick(View it) {
        // Returning true marks the long press handled.
        NotificationListAdapter.this.getListener().onItemLongClick(position);
        it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
      }
    });
    // Taps on the main container and on the message container both report onItemClick.
    holder.getMainContainer().setOnClickListener(new View.OnClickListener() {

      @Override
      public final void onClick(View it) {
        NotificationListAdapter.this.getListener().onItemClick(position);
      }
    });
  }

  private final void bindFlipState(NotificationViewHolder holder, int position) {
    // A picked row shows the tick side at full opacity and unrotated. Only when this row is the
    // pending flip does the flip play once, after which the pending mark is cleared.
    if (this.flippedPositions.get(position, false)) {
      holder.getLogoImageContainer().setVisibility(View.GONE);
      this.resetFlip(holder.getLogoTickContainer());
      holder.getLogoTickContainer().setVisibility(View.VISIBLE);
      holder.getLogoTickContainer().setAlpha(1.0F);
      if (this.pendingFlipPosition == position) {
        FlipAnimator.flip(this.context, holder.getLogoTickContainer(), holder.getLogoImageContainer(), true);
        this.resetPendingFlip();
      }
    } else {
      holder.getLogoTickContainer().setVisibility(View.GONE);
      this.resetFlip(holder.getLogoImageContainer());
      holder.getLogoImageContainer().setVisibility(View.VISIBLE);
      holder.getLogoImageContainer().setAlpha(1.0F);
      // After clearSelections, rows still in selectedPositions animate back to the logo side on
      // their next bind.
      if ((this.selectionMode && this.selectedPositions.get(position, false)) || this.pendingFlipPosition == position) {
        FlipAnimator.flip(this.context, holder.getLogoTickContainer(), holder.getLogoImageContainer(), false);
        // Only the pending mark is cleared here. The row stays in selectedPositions, so while
        // selectionMode is on it plays the flip again on each later bind until beginDeletion
        // empties the set.
        this.resetPendingFlip();
      }
    }

  }

  private final void bindLogo(NotificationViewHolder holder, ServerNotification message) {
    // Old logo views are removed first, so a recycled holder never shows two logos.
    holder.getLogoImageContainer().removeAllViews();
    RichNotificationIcons.Companion icons = RichNotificationIcons.Companion;
    ImageView logo = icons.createNotificationImageView(message, icons.createNotificationIcon(message), this.context);
    holder.getLogoImageContainer().addView(logo);
  }

  private final void bindReadState(NotificationViewHolder holder, ServerNotification message) {
    if (message.isRead()) {
      // Read rows use normal text and hide the dot.
      holder.getTitleView().setTypeface(null, Typeface.NORMAL);
      holder.getMessageView().setTypeface(null, Typeface.NORMAL);
      holder.getTitleView().setTextColor(ContextCompat.getColor(this.context, R.color.title_read));
      holder.getMessageView().setTextColor(ContextCompat.getColor(this.context, R.color.message_read));
      // INVISIBLE, not GONE, so the dot keeps its space and text does not shift between read and
      // unread rows.
      holder.getReadDot().setVisibility(View.INVISIBLE);
    } else {
      holder.getTitleView().setTypeface(null, Typeface.BOLD);
      holder.getMessageView().setTypeface(null, Typeface.BOLD);
      holder.getTitleView().setTextColor(ContextCompat.getColor(this.context, R.color.title_unread));
      holder.getMessageView().setTextColor(ContextCompat.getColor(this.context, R.color.message_unread));
      holder.getReadDot().setVisibility(View.VISIBLE);
    }

  }

  public final void clearSelections() {
    // Emptying only flippedPositions makes getSelectedItemCount 0 at once and redraws every row as
    // unpicked, while selectedPositions is left intact.
    this.selectionMode = true;
    this.flippedPositions.clear();
    this.notifyDataSetChanged();
  }

  public final NotificationListener getListener() {
    return this.listener;
  }

  public final int getSelectedItemCount() {
    // Entries are deleted on unpick rather than set to false, so the size equals the number of
    // picked rows.
    return this.flippedPositions.size();
  }

  public final List<Integer> getSelectedItems() {
    // A SparseBooleanArray returns its keys in ascending order, so picks at 5 and then 2 come back
    // as [2, 5].
    ArrayList<Integer> positions = new ArrayList<>(this.flippedPositions.size());
    int size = this.flippedPositions.size();

    for (int index = 0; index < size; ++index) {
      positions.add(Integer.valueOf(this.flippedPositions.keyAt(index)));
    }

    return positions;
  }

  @Override
  public void onBindViewHolder(NotificationViewHolder holder, final int position) {
    final ServerNotification message = this.notifications.get(position);
    holder.getTitleView().setText(message.getTitle());
    holder.getMessageView().setText(message.getMessage());
    this.bindLogo(holder, message);
    holder.getTimestampView().setText(DateTimeFormat.DEFAULT_FORMATTER.formatForDisplay(message.getTimestamp()));
    // The row's activated state mirrors whether its position is picked.
    holder.itemView.setActivated(this.flippedPositions.get(position, false));
    this.bindClickListeners(holder, position);
    this.bindFlipState(holder, position);
    this.bindReadState(holder, message);
    this.bindAttachmentIcon(holder, message);
  }

  @Override
  public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_iam_message_list, parent, false);
    return new NotificationViewHolder(itemView);
  }

  public final void beginDeletion() {
    // Turns selectionMode off and forgets past picks, so rows unpicked later no longer animate
    // back; flippedPositions is untouched.
    this.selectionMode = false;
    this.selectedPositions.clear();
  }

  public final void toggleSelection(int position) {
    // Marks this row as the one to animate, toggles its entry in both sets, then rebinds only this
    // row so bindFlipState plays a single flip.
    this.pendingFlipPosition = position;
    if (this.flippedPositions.get(position, false)) {
      this.flippedPositions.delete(position);
      this.selectedPositions.delete(position);
    } else {
      this.flippedPositions.put(position, true);
      this.selectedPositions.put(position, true);
    }

    this.notifyItemChanged(position);
  }

  @Override
  public int getItemCount() {
    return this.notifications.size();
  }

  @SuppressWarnings("unchecked")
  public NotificationListAdapter(Context context, List<? extends ServerNotification> messages, NotificationListener listener) {
    super();

    this.listener = listener;
    // This is an unchecked cast of the caller's list. The reference is stored, not copied, and the
    // adapter only calls get and size on it.
    this.notifications = (List<ServerNotification>) messages;
    this.context = context;
    this.pendingFlipPosition = -1;
    this.flippedPositions = new SparseBooleanArray();
    this.selectedPositions = new SparseBooleanArray();
  }

  // Callback interface
  public interface NotificationListener
  {
      /**
       * Receives row positions from the taps and long presses wired in bindClickListeners and from
       * the holder's own long-press handler.
       */
      void onLogoClick(int pos);
      void onItemClick(int pos);
      void onItemLongClick(int pos);
  }

  /**
   * Looks up each row's views once when the row is inflated and wires a long press on the whole
   * row.
   */
  public final class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
    private final TextView titleView;
    private final TextView messageView;
    private final ImageView readDot;
    private final TextView timestampView;
    private final ImageView attachmentIcon;
    private final RelativeLayout logoContainer;
    private final RelativeLayout logoImageContainer;
    private final RelativeLayout logoTickContainer;
    private final LinearLayout messageContainer;
    private final RelativeLayout mainContainer;

    public final TextView getTitleView() {
      return this.titleView;
    }

    public final TextView getMessageView() {
      return this.messageView;
    }

    public final ImageView getReadDot() {
      return this.readDot;
    }

    public final TextView getTimestampView() {
      return this.timestampView;
    }

    public final ImageView getAttachmentIcon() {
      return this.attachmentIcon;
    }

    public final RelativeLayout getLogoContainer() {
      return this.logoContainer;
    }

    public final RelativeLayout getLogoImageContainer() {
      return this.logoImageContainer;
    }

    public final RelativeLayout getLogoTickContainer() {
      return this.logoTickContainer;
    }

    public final LinearLayout getMessageContainer() {
      return this.messageContainer;
    }

    public final RelativeLayout getMainContainer() {
      return this.mainContainer;
    }

    @Override
    public boolean onLongClick(View it) {
      // Unlike the per-bind handlers, this reads getAdapterPosition at press time, which is
      // NO_POSITION (-1) when the holder is not bound to a position.
      NotificationListAdapter.this.getListener().onItemLongClick(this.getAdapterPosition());
      if (it != null) {
        it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      }

      return true;
    }

    public NotificationViewHolder(View view) {
      super(view);
      this.titleView = view.findViewById(R.id.iam_list_title);
      this.messageView = view.findViewById(R.id.iam_list_message);
      this.readDot = view.findViewById(R.id.iam_list_read_dot);
      this.timestampView = view.findViewById(R.id.iam_list_timestamp);
      this.attachmentIcon = view.findViewById(R.id.iam_list_attachment_icon);
      this.logoContainer = view.findViewById(R.id.iam_list_logo_container);
      this.logoImageContainer = view.findViewById(R.id.iam_list_logo_image_container);
      this.logoTickContainer = view.findViewById(R.id.iam_list_logo_tick_container);
      this.messageContainer = view.findViewById(R.id.iam_list_message_container);
      this.mainContainer = view.findViewById(R.id.iam_list_main_container);
      // The whole row reports long presses here, while bindClickListeners gives the message
      // container its own long-press handler as well.
      view.setOnLongClickListener(this);
    }
  }
}
