/*
 * Feeds a RecyclerView from a TableMap, where each cell entry carries a view type id (an R.id
 * value) and the data to bind. getItemViewType reads that id, onCreateViewHolder builds the
 * matching BaseTableCell, and onBindViewHolder passes it the entry's data. When separators are on,
 * adapter positions alternate between content and separator, so the item count, binding, clicks
 * and removal all convert between adapter position and cell index by halving. The adapter sets
 * itself as each cell's click listener and adapter reference, and forwards refresh requests to an
 * optional Refresher.
 */
package com.torratec.pogo.Utils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;
import com.torratec.pogo.views.TableCells.AnnouncementCell;
import com.torratec.pogo.views.TableCells.BaseTableCell;
import com.torratec.pogo.views.TableCells.CalendarEventCell;
import com.torratec.pogo.views.TableCells.ChatThreadCell;
import com.torratec.pogo.views.TableCells.ConnectionCell;
import com.torratec.pogo.views.TableCells.ConnectionEntryCell;
import com.torratec.pogo.views.TableCells.ConnectionGridCell;
import com.torratec.pogo.views.TableCells.ConnectionScrollCell;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.InviteCell;
import com.torratec.pogo.views.TableCells.LocationAutocompleteCell;
import com.torratec.pogo.views.TableCells.MessageCell;
import com.torratec.pogo.views.TableCells.MoreCell;
import com.torratec.pogo.views.TableCells.Notification;
import com.torratec.pogo.views.TableCells.NotificationConnectionInvite;
import com.torratec.pogo.views.TableCells.NotificationDoubleAction;
import com.torratec.pogo.views.TableCells.NotificationDoubleActionTime;
import com.torratec.pogo.views.TableCells.NotificationMessage;
import com.torratec.pogo.views.TableCells.NotificationSingleAction;
import com.torratec.pogo.views.TableCells.RideCard;
import com.torratec.pogo.views.TableCells.RideCardLarge;
import com.torratec.pogo.views.TableCells.RoutePostCell;
import com.torratec.pogo.views.TableCells.SectionHeader;
import com.torratec.pogo.views.TableCells.SectionSeparator;
import com.torratec.pogo.views.TableCells.Separator;
import com.torratec.pogo.views.TableCells.StatsCell;
import com.torratec.pogo.views.TableCells.SuggestedDriverCell;
import com.torratec.pogo.views.TableCells.SystemPromptCell;
import com.torratec.pogo.views.TableCells.TextCell;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
implements ClickableViewHolder.OnItemClickListener{

    /**
     * Source of every row; getCell(i) must exist for each index from 0 up to cellCount() minus 1,
     * because every position lookup reads it directly.
     */
    public TableMap tableMap = new TableMap();


    /**
     * When true, adapter position 2k shows cell k and position 2k+1 shows a separator.
     */
    public boolean adapterShowSeparators = false;

    Context context;

    /**
     * refresh() forwards to this delegate and does nothing while it is unset.
     */
    public void setRefresher(Utils.Refresher refresher) {
        this.refresher = refresher;
    }

    Utils.Refresher refresher;

    public RecyclerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    BaseTableCell cell;
    // The view type is the cell's typeId, so each id here must match one used in TableMap entries
    // or NotificationUtils. Some ids share a class with different layouts (the section header
    // variants, connection_cell and group_cell), suggestion reuses ConnectionScrollCell, and an
    // unknown id falls back to the plain section header.
    switch (viewType) {
        case R.id.announcement_cell: cell = AnnouncementCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.calendar_event_cell: cell = CalendarEventCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.chat_thread_cell: cell = ChatThreadCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.connection_entry_cell: cell = ConnectionEntryCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.connection_grid_cell: cell = ConnectionGridCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.invite_cell: cell = InviteCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.message_cell: cell = MessageCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.notification_information: cell = Notification.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.notification_single_action: cell = NotificationSingleAction.Create(LayoutInflater.from(parent.getContext()), parent); break;

        case R.id.notification_double_action: cell = NotificationDoubleAction.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.notification_double_action_time: cell = NotificationDoubleActionTime.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.notification_message: cell = NotificationMessage.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.stats_cell: cell = StatsCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.more_cell: cell = MoreCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.location_autocomplete_cell: cell = LocationAutocompleteCell.Create(LayoutInflater.from(parent.getContext()), parent); break;

        case R.id.section_header: cell = SectionHeader.Create(LayoutInflater.from(parent.getContext()), parent, R.layout.cell_section_header); break;
        case R.id.section_header_gray: cell = SectionHeader.Create(LayoutInflater.from(parent.getContext()), parent, R.layout.cell_section_header_gray); break;
        case R.id.section_header_white: cell = SectionHeader.Create(LayoutInflater.from(parent.getContext()), parent, R.layout.cell_section_header_white); break;
        case R.id.section_header_big: cell = SectionHeader.Create(LayoutInflater.from(parent.getContext()), parent, R.layout.cell_section_header_big); break;
        case R.id.separator: cell = Separator.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.section_separator: cell = SectionSeparator.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.notification_connection_request: cell = NotificationConnectionInvite.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.connection_scroll_cell: cell = ConnectionScrollCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.route_post_cell: cell = RoutePostCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.ride_card: cell = RideCard.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.ride_card_large: cell = RideCardLarge.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.text_cell: cell = TextCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.system_prompt: cell = SystemPromptCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.suggested_driver_cell: cell = SuggestedDriverCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.suggestion: cell = ConnectionScrollCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        case R.id.connection_cell: cell = ConnectionCell.Create(LayoutInflater.from(parent.getContext()), parent, R.layout.view_connection_entry); break;
        case R.id.group_cell: cell = ConnectionCell.Create(LayoutInflater.from(parent.getContext()), parent, R.layout.view_group_entry); break;
        case R.id.custom_view_cell: cell = CustomViewCell.Create(LayoutInflater.from(parent.getContext()), parent); break;
        default: cell = SectionHeader.Create(LayoutInflater.from(parent.getContext()), parent, R.layout.cell_section_header); break;
    }

        // Clicks come back through onItemClicked, where the separator offset is removed before the
        // outside listener sees the position.
        if (cell instanceof ClickableViewHolder) {
            ((ClickableViewHolder) cell).setOnItemClickListener(this);
        }

        // Gives the cell a reference to this adapter, through which it can reach methods such as
        // removeCell and refresh.
        if (cell instanceof BaseTableCell) {
            ((BaseTableCell) cell).adapter = this;
        }

        return cell;
    }


    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // Lets the cell react each time RecyclerView recycles it for another row.
        if (holder instanceof BaseTableCell)
            ((BaseTableCell) holder).onRecycled();
    }

    @Override
    public int getItemViewType(int position) {
        // Example with separators on: position 4 shows cell 2's type, and position 5 is a
        // separator.
        if (adapterShowSeparators) {
            if (position % 2 == 0) {
                return tableMap.getCell(position / 2).typeId;
            }
            else {
                //separator
                return R.id.separator;
            }
        }
        return tableMap.getCell(position).typeId;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (adapterShowSeparators) {
            // Separator rows at odd positions get no data; only even positions are bound, to cell
            // position / 2.
            if (position % 2 == 0) {
                //content
                int cellIndex = position / 2;
                ((BaseTableCell)holder).populateWithData(tableMap.getCell(cellIndex).data, LayoutInflater.from(context));
            }
        }
        else {
            ((BaseTableCell)holder).populateWithData(tableMap.getCell(position).data, LayoutInflater.from(context));
        }
    }


    @Override
    public int getItemCount() {
        // Three cells give six items: content at 0, 2 and 4 and separators at 1, 3 and 5, so the
        // last row is always a separator.
        if (adapterShowSeparators)
            return tableMap.cellCount() * 2;
        return tableMap.cellCount();
    }


    public void refresh() {
        if (refresher != null) {
            refresher.refresh();
        }
    }


    public void removeCell(RecyclerView.ViewHolder cell) {
        int adapterPosition = cell.getAdapterPosition();
        // NO_POSITION means the holder is not currently tied to an adapter item, so nothing is
        // removed.
        if (adapterPosition == RecyclerView.NO_POSITION)
            return;

        if (adapterShowSeparators)
            adapterPosition = adapterPosition / 2;

        // tableMap.removeCell returns how many entries it removed, and that count sizes the
        // removed range. The range-changed call that follows rebinds from the same index with the
        // remaining cell count as its length.
        int cellCount = tableMap.removeCell(adapterPosition);

        notifyItemRangeRemoved(adapterPosition, cellCount);
        notifyItemRangeChanged(adapterPosition, tableMap.cellCount());
    }

    /**
     * Outside listener for taps; it receives cell indexes, not raw adapter positions.
     */
    ClickableViewHolder.OnItemClickListener onItemClickListener;
    public void setOnItemClickListener(ClickableViewHolder.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder v) {
        if (onItemClickListener != null) {
            // Halving maps an adapter position back to its cell, so position 6 becomes cell 3, the
            // index used with tableMap.
            if (adapterShowSeparators)
                position /= 2;
            onItemClickListener.onItemClicked(position, v);
        }
    }
}
