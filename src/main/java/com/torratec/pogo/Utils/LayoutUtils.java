/*
 * Fills a connection cell by passing the ParseObject to a ConnectionImageView and setting lblName
 * from the object's class. Either view may be absent from the layout, and each null check skips
 * that part.
 */
package com.torratec.pogo.Utils;

import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.R;

public class LayoutUtils {

    public static void populateConnectionCircle(View view, ParseObject connection) {

        ConnectionImageView imgConnection = (ConnectionImageView) view.findViewById(R.id.imgConnection);

        if (imgConnection != null) {
            imgConnection.setData(connection);
        }

        if (view.findViewById(R.id.lblName) != null) {
            // "Group" objects use their "name" field. Users, public users as judged by
            // Utils.isUserOrPublicUser, and "Child" objects use Utils.fullName. Any other class
            // leaves the label unchanged.
            if (connection.getClassName().equals("Group")) {

                TextView lblName = (TextView) view.findViewById(R.id.lblName);

                lblName.setText(connection.getString("name"));

            } else if (Utils.isUserOrPublicUser(connection) || connection.getClassName().equals("Child")) {

                TextView lblName = (TextView) view.findViewById(R.id.lblName);

                lblName.setText(Utils.fullName(connection));
            }
        }
    }
}
