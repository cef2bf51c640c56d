/*
 * A list cell that registers itself as the click listener of its item view. It forwards each tap,
 * together with the item's current adapter position, to an optional OnItemClickListener.
 */
package com.torratec.pogo.Controls;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torratec.pogo.views.TableCells.BaseTableCell;

public class ClickableViewHolder extends BaseTableCell implements View.OnClickListener {
    public interface OnItemClickListener {
        void onItemClicked(int position, ClickableViewHolder holder);
    }

    OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }


    public ClickableViewHolder(View itemView) {
        super(itemView);

        // Registering in the constructor means every holder handles clicks from the moment it is
        // created.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(onItemClickListener != null) {
            // getAdapterPosition yields NO_POSITION while the item is being removed or the adapter
            // is pending a layout, and such taps are dropped.
            int position = getAdapterPosition();
            if(position != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClicked(position, this);
        }
    }
}
