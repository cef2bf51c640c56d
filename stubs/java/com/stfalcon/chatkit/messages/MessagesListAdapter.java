// Stand-in for ChatKit (com.stfalcon.chatkit): MessagesListAdapter, the message list's adapter. Items are kept
// newest first with a date header above each day's first message; messages from senderId use the outgoing layout,
// others the incoming one (views looked up by id name: bubble, messageText, messageTime, messageUserAvatar).
// Clicks and long clicks go to the listeners; with selection mode enabled a long click starts selecting and
// clicks then toggle selection, reporting the count.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_DATE_HEADER = 0;
    private static final int VIEW_TYPE_INCOMING = 1;
    private static final int VIEW_TYPE_OUTGOING = 2;
    private static final int LOAD_MORE_THRESHOLD = 5;

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<Item> items = new ArrayList<>();
    RecyclerView.LayoutManager layoutManager;

    private SelectionListener selectionListener;
    private boolean selecting;
    private OnLoadMoreListener loadMoreListener;
    private int loadMoreAskedAtCount = -1;
    private int loadMorePage;
    private DateFormatter.Formatter dateHeadersFormatter;
    private OnMessageClickListener<MESSAGE> onMessageClickListener;
    private OnMessageLongClickListener<MESSAGE> onMessageLongClickListener;
    private OnMessageViewLongClickListener<MESSAGE> onMessageViewLongClickListener;

    public interface SelectionListener {
        void onSelectionChanged(int count);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnMessageLongClickListener<MESSAGE extends IMessage> {
        void onMessageLongClick(MESSAGE message);
    }

    public interface OnMessageViewLongClickListener<MESSAGE extends IMessage> {
        void onMessageViewLongClick(View view, MESSAGE message);
    }

    /** A message or a date header, and whether it is selected. */
    private static class Item {
        final Object value;
        boolean selected;

        Item(Object value) {
            this.value = value;
        }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = items.isEmpty() || !(items.get(0).value instanceof IMessage)
                || !DateFormatter.isSameDay(((IMessage) items.get(0).value).getCreatedAt(), message.getCreatedAt());
        if (newDay) {
            items.add(0, new Item(message.getCreatedAt()));
        }
        items.add(0, new Item(message));
        notifyItemRangeInserted(0, newDay ? 2 : 1);
        if (scroll && layoutManager != null) {
            layoutManager.scrollToPosition(0);
        }
    }

    /** Removes the message with this id, and its day's header when no message of that day is left. */
    public void deleteById(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).value instanceof IMessage && ((IMessage) items.get(i).value).getId().equals(id)) {
                items.remove(i);
                boolean headerAlone = i < items.size() && !(items.get(i).value instanceof IMessage)
                        && (i == 0 || !(items.get(i - 1).value instanceof IMessage));
                if (headerAlone) {
                    items.remove(i);
                }
                notifyItemRangeRemoved(i, headerAlone ? 2 : 1);
                return;
            }
        }
    }

    public void clear() {
        items.clear();
        selecting = false;
        loadMoreAskedAtCount = -1;
        loadMorePage = 0;
        notifyDataSetChanged();
    }

    /**
     * ChatKit throws IllegalArgumentException for a null listener here; this stub stores it.
     */
    public void enableSelectionMode(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter dateHeadersFormatter) {
        this.dateHeadersFormatter = dateHeadersFormatter;
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> onMessageClickListener) {
        this.onMessageClickListener = onMessageClickListener;
    }

    public void setOnMessageLongClickListener(OnMessageLongClickListener<MESSAGE> onMessageLongClickListener) {
        this.onMessageLongClickListener = onMessageLongClickListener;
    }

    public void setOnMessageViewLongClickListener(OnMessageViewLongClickListener<MESSAGE> onMessageViewLongClickListener) {
        this.onMessageViewLongClickListener = onMessageViewLongClickListener;
    }

    /** Called by MessagesList as it scrolls; older messages are asked for once per list length. */
    void onScrolledTo(int lastVisiblePosition) {
        if (loadMoreListener != null && lastVisiblePosition >= items.size() - 1 - LOAD_MORE_THRESHOLD
                && items.size() != loadMoreAskedAtCount) {
            loadMoreAskedAtCount = items.size();
            loadMoreListener.onLoadMore(++loadMorePage, items.size());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object value = items.get(position).value;
        if (value instanceof Date) {
            return VIEW_TYPE_DATE_HEADER;
        }
        // Every message gets a text layout here, while ChatKit gives MessageContentType.Image
        // messages that have an image URL their own image layouts.
        IMessage message = (IMessage) value;
        boolean mine = message.getUser() != null && senderId != null && senderId.equals(message.getUser().getId());
        return mine ? VIEW_TYPE_OUTGOING : VIEW_TYPE_INCOMING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_DATE_HEADER) {
            // ChatKit inflates its styled date header layout; this stub builds a plain centred
            // TextView with 8dp padding in code.
            TextView header = new TextView(parent.getContext());
            header.setGravity(Gravity.CENTER);
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            header.setPadding(padding, padding, padding, padding);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new Holder(header);
        }
        int layout = viewType == VIEW_TYPE_OUTGOING ? holders.outcomingTextLayout : holders.incomingTextLayout;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        final Holder holder = new Holder(view);
        View bubble = find(view, "bubble");
        View target = bubble != null ? bubble : view;
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onMessageClick(position);
                }
            }
        });
        target.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onMessageLongClick(v, position);
                }
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Item item = items.get(position);
        if (item.value instanceof Date) {
            Date date = (Date) item.value;
            ((TextView) holder.itemView).setText(dateHeadersFormatter != null
                    ? dateHeadersFormatter.format(date) : DateFormatter.format(date, "d MMMM yyyy"));
            return;
        }
        IMessage message = (IMessage) item.value;
        View view = holder.itemView;
        view.setSelected(item.selected);
        View bubble = find(view, "bubble");
        if (bubble != null) {
            bubble.setSelected(item.selected);
        }
        TextView text = (TextView) find(view, "messageText");
        if (text != null) {
            text.setText(message.getText());
        }
        TextView time = (TextView) find(view, "messageTime");
        if (time != null) {
            time.setText(DateFormatter.format(message.getCreatedAt(), "HH:mm"));
        }
        ImageView avatar = (ImageView) find(view, "messageUserAvatar");
        if (avatar != null) {
            String url = message.getUser() != null ? message.getUser().getAvatar() : null;
            avatar.setVisibility(TextUtils.isEmpty(url) || imageLoader == null ? View.GONE : View.VISIBLE);
            if (!TextUtils.isEmpty(url) && imageLoader != null) {
                imageLoader.loadImage(avatar, url);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void onMessageClick(int position) {
        Item item = items.get(position);
        if (selecting) {
            item.selected = !item.selected;
            notifyItemChanged(position);
            int count = selectedCount();
            selecting = count > 0;
            selectionListener.onSelectionChanged(count);
        } else if (onMessageClickListener != null) {
            onMessageClickListener.onMessageClick((MESSAGE) item.value);
        }
    }

    @SuppressWarnings("unchecked")
    private void onMessageLongClick(View view, int position) {
        Item item = items.get(position);
        if (onMessageLongClickListener != null) {
            onMessageLongClickListener.onMessageLongClick((MESSAGE) item.value);
        }
        if (onMessageViewLongClickListener != null) {
            onMessageViewLongClickListener.onMessageViewLongClick(view, (MESSAGE) item.value);
        }
        // With selection mode on, ChatKit calls neither long-click listener and instead starts
        // selecting and performs a click, which toggles the item and so deselects a selected
        // message; here both listeners run first and a selected message stays selected.
        if (selectionListener != null && !item.selected) {
            selecting = true;
            item.selected = true;
            notifyItemChanged(position);
            selectionListener.onSelectionChanged(selectedCount());
        }
    }

    private int selectedCount() {
        int count = 0;
        for (Item item : items) {
            if (item.selected) {
                count++;
            }
        }
        return count;
    }

    /** The app's layouts can't be imported here, so their views are found by id name. */
    private static View find(View view, String idName) {
        Context context = view.getContext();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return id == 0 ? null : view.findViewById(id);
    }
}
