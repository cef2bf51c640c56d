/*
 * SelectionGroupLayout that builds one toggle per user record and tags it with the ParseObject, so
 * selectElementByTag can select by record and selected buttons carry their record.
 */
package com.torratec.pogo.Controls;

import android.content.Context;
import android.view.LayoutInflater;

import com.parse.ParseObject;
import com.torratec.pogo.R;

public class UsersSelectionGroupLayout extends SelectionGroupLayout {

    public UsersSelectionGroupLayout(Context context) {
        super(context);
    }


    public void addUser(ParseObject object) {

        // attachToRoot is false so only add puts it into the layout, where it is also registered
        // with the group.
        final ToggleButton connView = (ToggleButton) LayoutInflater.from(getContext()).inflate(R.layout.view_connection_toggle, this, false);
        connView.setTag(object);
        ConnectionView view = (ConnectionView) connView.findViewById(R.id.connectionView);
        view.setData(new ConnectionView.DataBuilder().setConnection(object));
        // Starts unselected and dimmed; add then applies the group's rules, which can select it
        // when empty selection is disallowed.
        connView.setSelected(false);
        add(connView);
    }
}
