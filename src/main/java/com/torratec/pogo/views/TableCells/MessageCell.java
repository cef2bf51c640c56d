/*
 * Adds the sender's avatar to the text row from TextCell: the avatar is set from the "from"
 * object, then TextCell binds the rest of the data.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;

public class MessageCell extends TextCell {

    ConnectionImageView connectionView;

    public static MessageCell Create(LayoutInflater inflater, ViewGroup parent) {
        return new MessageCell(inflater.inflate(R.layout.view_message_cell, parent, false));
    }

    public MessageCell(View itemView) {
        super(itemView);
        connectionView = (ConnectionImageView)itemView.findViewById(R.id.connectionView);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        DataBuilder builder = (DataBuilder)data;
        ParseObject obj = (ParseObject)builder.get("from");
        // INVISIBLE rather than GONE keeps the avatar's space when there is no sender.
        connectionView.setVisibility(obj != null ? View.VISIBLE : View.INVISIBLE);

        // Without a sender, the avatar keeps its old data but is hidden.
        if (obj != null)
            connectionView.setData(obj);

        super.populateWithData(data, inflater);
    }

    /**
     * Extends TextCell's builder, so one map carries the text data and the sender.
     */
    public static class DataBuilder extends TextCell.DataBuilder {
        public DataBuilder setFromConnection(ParseObject obj) {
            put("from", obj);
            return this;
        }
    }
}
