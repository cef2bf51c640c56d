/*
 * Binds a ride ParseObject to a large card with a title, date, time, status badge, a
 * non-interactive map of ride markers and, for the ride's driver, a button that starts or ends the
 * ride. The map arrives asynchronously. setupMap runs both from populateWithData and from the
 * map-ready callback, and it does nothing until both map and ride are set, so whichever of the two
 * comes second draws the markers. Tapping the card opens RideDetailsActivity for the ride.
 */
package com.torratec.pogo.views.TableCells;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.RideDetailsActivity;
import com.torratec.pogo.Utils.MapUtils;
import com.torratec.pogo.Utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class RideCardLarge extends ClickableViewHolder
{
    TextView lblTitle;
    TextView lblDate;
    TextView lblTime;
    TextView statusView;

    MapView mapView;

    /**
     * Null until the getMapAsync callback has run; setupMap does nothing while it is null.
     */
    GoogleMap map;

    ParseObject ride;

    /**
     * Markers this card has placed; each setupMap call removes every one of them from the map
     * before adding new ones.
     */
    List<MapUtils.MarkerRef> mapMarkers = new ArrayList<>();

    Button btnAction;

    public static RideCardLarge Create(LayoutInflater inflater, ViewGroup parent)
    {
        return new RideCardLarge(inflater.inflate(R.layout.cell_ride_card_large, parent, false));
    }

    public RideCardLarge(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        lblTitle = (TextView)itemView.findViewById(R.id.lblTitle);
        lblDate = (TextView)itemView.findViewById(R.id.lblDate);
        lblTime = (TextView)itemView.findViewById(R.id.lblTime);
        statusView = (TextView)itemView.findViewById(R.id.statusView);
        mapView = (MapView) itemView.findViewById(R.id.map);
        // MapView needs its lifecycle calls forwarded by hand; a null bundle creates it with no
        // saved state.
        mapView.onCreate(null);
        btnAction = (Button) itemView.findViewById(R.id.btnAction);
        // Hidden until populateWithData finds that the current user is the ride's driver and the
        // status is 1 or 2.
        btnAction.setVisibility(View.GONE);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater)
    {
        // Resumed on every bind so the view renders; getMapAsync may deliver the map only after
        // this method has returned.
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap _googleMap) {
                map = _googleMap;
                map.getUiSettings().setAllGesturesEnabled(false);
                map.getUiSettings().setIndoorLevelPickerEnabled(false);
                map.getUiSettings().setCompassEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);

                // Draws the markers when the map becomes ready after the ride was bound.
                setupMap();
            }
        });

        this.ride = (ParseObject) data;
        lblTitle.setText(ride.getString("title"));
        lblDate.setText(Utils.abbrevFriendlyDate(ride.getDate("date")));
        // The time field is optional; a missing time leaves the label empty instead of formatting
        // null.
        lblTime.setText(ride.getDate("time") == null ? "" : Utils.friendlyTime(ride.getDate("time")));

        // Draws the markers when the map was already ready; otherwise this returns early and the
        // callback above draws them later.
        setupMap();

        Utils.RideStatusTextAndColor statusTextAndColor = Utils.getRideStatus(itemView.getContext(), ride);
        if (statusTextAndColor != null) {
            statusView.setVisibility(View.VISIBLE);
            statusView.setBackgroundColor(statusTextAndColor.color);
            statusView.setText(statusTextAndColor.statusText);
        }
        else {
            // INVISIBLE rather than GONE keeps the badge's space, so the layout does not shift
            // between rides with and without a status.
            statusView.setVisibility(View.INVISIBLE);
        }

        // Holders are reused, so the button is hidden and its text reset to the start label before
        // the checks below decide what this ride shows.
        btnAction.setVisibility(View.GONE);
        btnAction.setText("Start Ride");
        boolean isMine = Utils.isMe(ride.getParseObject("driver"));
        // Status 1 offers Start Ride and status 2 offers End Ride, both only for the driver; for
        // example, a status 2 ride viewed by any other user shows no button.
        if (isMine && ride.getInt("status") == 1) {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The progress dialog opened here is hidden on both the success and the
                    // failure path.
                    Utils.showProgressDialog(itemView.getContext());
                    Utils.startRide(itemView.getContext(), ride, new Utils.Completion() {
                        @Override
                        public void onSuccess() {
                            // Inside the details screen the route is shown in place; from anywhere
                            // else the details screen is opened with showMap set.
                            if (itemView.getContext() instanceof RideDetailsActivity)
                            {
                                ((RideDetailsActivity)itemView.getContext()).showRoute(v);
                            }
                            else
                            {
                                Intent intent = new Intent(itemView.getContext(), RideDetailsActivity.class);
                                intent.putExtra("cacheId", MyApplication.cacheParseObject(ride));
                                intent.putExtra("showMap", true);
                                itemView.getContext().startActivity(intent);
                            }

                            // Location updates start only when an Activity can be obtained from
                            // the view's context.
                            Activity activity = Utils.getActivity(itemView.getContext());
                            if (activity != null)
                                Utils.startLocationUpdates(activity, ride);

                            Utils.hideProgressDialog(itemView.getContext());
                        }

                        @Override
                        public void onFailure() {
                            Utils.hideProgressDialog(itemView.getContext());
                            super.onFailure();
                        }
                    });
                }
            });
        } else if (isMine && ride.getInt("status") == 2) {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText("End Ride");
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.showProgressDialog(itemView.getContext());
                    Utils.endRide(itemView.getContext(), ride, new Utils.CompletionHandler() {
                        @Override
                        public void onComplete(Object response, Object error) {
                            // The list is refreshed only when handleParseError returns false for
                            // the error and the context implements Refresher; the dialog is hidden
                            // either way.
                            if (!Utils.handleParseError(itemView.getContext(), (ParseException) error)
                                    && itemView.getContext() instanceof Utils.Refresher) {
                                ((Utils.Refresher) itemView.getContext()).refresh();
                            }
                            Utils.hideProgressDialog(itemView.getContext());
                        }
                    });
                }
            });
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = new Intent(itemView.getContext(), RideDetailsActivity.class);
        // The ride is handed over through the id returned by MyApplication.cacheParseObject
        // instead of the object itself.
        intent.putExtra("cacheId", MyApplication.cacheParseObject(ride));
        v.getContext().startActivity(intent);
    }

    /**
     * Rebuilds the markers for the bound ride: the shared pickup and drop-off markers plus one per
     * segment. The map is hidden when there is nothing to mark.
     */
    void setupMap() {
        if (map == null || ride == null)
            return;

        for (MapUtils.MarkerRef markerRef : mapMarkers) {
            markerRef.remove();
        }

        List<ParseObject> segments = Utils.getSegmentsFromRide(ride);

        // With no segments and no ride pickup or drop-off there is nothing to show, so the map is
        // removed from the layout.
        if (segments.isEmpty() && MapUtils.getFrom(ride) == null && MapUtils.getTo(ride) == null) {
            mapView.setVisibility(View.GONE);
            return;
        }

        mapView.setVisibility(View.VISIBLE);

        if (MapUtils.getFrom(ride) != null) {
            mapMarkers.add(MapUtils.sharedPickupMarker(itemView.getContext(), map, ride, false));
        }
        if (MapUtils.getTo(ride) != null) {
            mapMarkers.add(MapUtils.sharedDropoffMarker(itemView.getContext(), map, ride, false));
        }

        // Each segment must have a non-empty children list, since its first child is read with
        // get(0).
        for (ParseObject segment : segments) {
            // the marker icon is taken from the segment's first child
            ParseObject rider = segment.<ParseObject>getList("children").get(0);
            int status = segment.getInt("status");

            // segments with status 2 or 3 are marked at their drop-off, all others at their pickup
            if (status == 2 || status == 3) {
                // A segment whose needed location is missing gets no marker at all.
                LatLng currentLocation = MapUtils.getTo(segment);
                if (currentLocation != null) {
                    MapUtils.MarkerRef markerRef = MapUtils.markerAt(map, currentLocation);
                    MapUtils.mapIconWithParseObject(itemView.getContext(), rider, markerRef);
                    mapMarkers.add(markerRef);
                }
            }
            else {
                LatLng sourceLocation = MapUtils.getFrom(segment);
                if (sourceLocation != null) {
                    MapUtils.MarkerRef markerRef = MapUtils.markerAt(map, sourceLocation);
                    MapUtils.mapIconWithParseObject(itemView.getContext(), rider, markerRef);
                    mapMarkers.add(markerRef);
                }
            }
        }
    }

}
