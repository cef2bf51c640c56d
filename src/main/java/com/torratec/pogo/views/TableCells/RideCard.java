/*
 * Shows a ride as a card with its title, date, time, driver image and a status line, and opens the
 * ride details screen when tapped. populateWithData keeps the ParseObject in the ride field, which
 * onClick later caches and passes to RideDetailsActivity by key. The status and driver texts and
 * their colors depend on whether the current user drives, another user drives, or no driver is
 * set.
 */
package com.torratec.pogo.views.TableCells;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.RideDetailsActivity;
import com.torratec.pogo.Utils.Utils;

public class RideCard extends ClickableViewHolder {

    public static RideCard Create(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.cell_ride_card, parent, false);
        return new RideCard(view);
    }

    ParseObject ride;

    TextView lblTitle;
    TextView lblDate;
    TextView lblTime;

    ConnectionImageView imgConnection;

    View statusView;
    TextView lblStatus;
    TextView lblDriver;

    public RideCard(View itemView) {
        super(itemView);

        lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
        lblDate = (TextView)itemView.findViewById(R.id.lblDate);
        lblTime = (TextView)itemView.findViewById(R.id.lblTime);
        imgConnection = (ConnectionImageView)itemView.findViewById(R.id.imgConnection);
        statusView = itemView.findViewById(R.id.statusView);
        lblStatus = (TextView)itemView.findViewById(R.id.lblStatus);
        lblDriver = (TextView)itemView.findViewById(R.id.lblDriver);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {

        ride = (ParseObject) data;

        lblTitle.setText(ride.getString("title"));
        lblDate.setText(Utils.abbrevFriendlyDate(ride.getDate("date")));
        lblTime.setText(Utils.friendlyTime(ride.getDate("time")));

        imgConnection.setData(ride.getParseObject("driver"));

        // When the ride has no driver, an alert drawable replaces the image.
        if (ride.getParseObject("driver") == null) {
            imgConnection.setImageResource(R.drawable.driver_needed_alert);
        }

        boolean isDriver = Utils.isMe(ride.getParseObject("driver"));

        // Colors are reset to black and texts emptied on every bind, so a reused card starts from
        // plain labels before the status rules below apply.
        lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlack));
        lblDriver.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlack));
        lblStatus.setText("");
        lblDriver.setText("");

        Utils.RideStatusTextAndColor rideStatus = Utils.getRideStatus(itemView.getContext(), ride);

        // The status color tints both the status bar view and the status text.
        if (rideStatus != null) {
            statusView.setBackgroundColor(rideStatus.color);
            lblStatus.setVisibility(View.VISIBLE);
            lblStatus.setText(rideStatus.statusText);
            lblStatus.setTextColor(rideStatus.color);
        }

        // When the current user drives, the status line switches to extraText in black if there is
        // any; otherwise it keeps the status text and color.
        if (isDriver) {
            lblDriver.setText("You are driving");
            lblDriver.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlue));

            if (rideStatus != null && !TextUtils.isEmpty(rideStatus.extraText)) {
                lblStatus.setText(rideStatus.extraText);
                lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlack));
            }
        } else if (ride.getParseObject("driver") != null) {
            // When another user drives, the driver line shows their first name followed by " is
            // driving".
            lblDriver.setText(Utils.firstName(ride.getParseObject("driver")) + " is driving");
            lblDriver.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlack));
        } else {
            // With no driver, the status text moves to the driver line in the status color, and
            // the status line reads "All riders are pending" in black.
            if (rideStatus != null) {
                lblDriver.setText(rideStatus.statusText);
                lblDriver.setTextColor(rideStatus.color);
            }
            lblStatus.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.colorBlack));
            lblStatus.setText("All riders are pending");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // super.onClick runs first. The ride is then put in the application cache, and only the
        // returned key travels in the intent as "cacheId".
        final Intent newIntent = new Intent(itemView.getContext(), RideDetailsActivity.class);
        newIntent.putExtra("cacheId", MyApplication.cacheParseObject(ride));
        v.getContext().startActivity(newIntent);
    }

}
