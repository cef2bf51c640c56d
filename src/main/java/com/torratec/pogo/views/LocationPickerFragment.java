/*
 * Lets the user pick a place, either from recently used places or from Google Places autocomplete
 * results for the text typed into the search field, and reports the pick to a listener and by
 * local broadcast. Typed text goes through DoSearch, whose results replace the "suggestions"
 * section of the adapter, while empty text rebuilds the "recents" section from the two static
 * lists. A tapped row becomes a Place ParseObject in onItemClicked, either taken from the row or
 * built from a Places lookup, is pushed into localRecents, and then gotLocation reports it. The
 * GoogleApiClient exists only between onStart and onStop, so searches do nothing until onStart has
 * created it.
 */
package com.torratec.pogo.views;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.internal.util.Predicate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torratec.pogo.Constants;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.SearchText;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.LocationAutocompleteCell;

import java.util.ArrayList;
import java.util.List;

public class LocationPickerFragment extends Fragment
        implements SearchText.SearchHandler, ClickableViewHolder.OnItemClickListener {

    /**
     * Stays null when Play services are unavailable; DoSearch checks for null and returns, so
     * searching is then disabled.
     */
    GoogleApiClient mGoogleApiClient;
    RecyclerAdapter adapter;
    SearchText searchText;
    /**
     * Set only in onItemClicked, so getLocation returns null until the user has picked a row.
     */
    ParseObject selectedPlace;
    Utils.Location selectedLocation;
    /**
     * Opaque value echoed back in the broadcast under "broadcast_user_data_key" so receivers can
     * tell which picker answered; it survives recreation through the saved instance state.
     */
    String userData;
    /**
     * Latest text passed to DoSearch; autocomplete callbacks compare against it to drop stale
     * results, e.g. typing "ca" then "caf", a late "ca" result sees "ca" != "caf" and is
     * discarded.
     */
    String currentQuery;

    public void setUserData(String userData) {
        this.userData = userData;
    }

    public interface LocationHandler {
        void onLocation(Utils.Location location);
    }

    LocationHandler handler;

    public void setLocationHandler(LocationHandler handler) {
        this.handler = handler;
    }

    /**
     * Matches the action of the Intent sent by gotLocation, for receivers registering with
     * LocalBroadcastManager.
     */
    public static final IntentFilter broadcastFilter = new IntentFilter("got_location");

    public Utils.Location getLocation() {
        return this.selectedLocation;
    }

    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_picker, container, false);
        adapter = new RecyclerAdapter(getContext());

        RecyclerView recycler = (RecyclerView)v.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        adapter.setOnItemClickListener(this);

        searchText = (SearchText)v.findViewById(R.id.searchText);
        searchText.setHint("Enter or select a location");
        searchText.setSearchHandler(this);
        searchText.requestFocus();

        // Loads up to five Recent-type Place rows, newest first, into the static recents list; on
        // error the previous list is kept and the view is not rebuilt.
        ParseQuery.getQuery("Place")
                .whereEqualTo("type", Constants.PlaceType.Recent.ordinal())
                .addDescendingOrder("createdAt")
                .setLimit(5)
                .findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null) {
                            recents = objects;
                            addRecents();
                        }
                    }
                });

        // If a saved state exists but held no key (userData was empty when saved), getString
        // returns null and overwrites any userData set earlier.
        if (savedInstanceState != null)
            userData = savedInstanceState.getString("broadcast_user_data_key");

        return v;
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Null or empty userData is not saved, which is why restoring can yield null.
        if (!TextUtils.isEmpty(userData))
            savedInstanceState.putString("broadcast_user_data_key", userData);
    }
    
    public void onStart() {
        super.onStart();

        if (Utils.isGooglePlayServicesAvailable(getActivity())) {
            GoogleApiClient.ConnectionCallbacks cc = new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(@Nullable Bundle bundle) {
                    // A pending initialSearch is copied into the field once and cleared, so later
                    // reconnects don't apply it again and addRecents can show recents again.
                    if (initialSearch != null)
                    {
                        searchText.setText(initialSearch);
                        initialSearch = null;
                    }
                }

                @Override
                public void onConnectionSuspended(int i) {

                }
            };
            mGoogleApiClient = new GoogleApiClient.Builder(getContext(), cc,
                    new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    })
                    .addApi(Places.GEO_DATA_API)
                    .addApi(Places.PLACE_DETECTION_API)
                    .build();
            // Connecting is asynchronous; DoSearch checks isConnected before sending queries, so
            // text typed earlier is not searched.
            mGoogleApiClient.connect();
        }
    }
    
    public void onStop() {
        super.onStop();

        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }
    
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        // Hides the keyboard before acting on the tapped row.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        // A row carrying a non-null "place" already holds a Place ParseObject and is reported at
        // once; any other row is resolved from its "placeId" through the Places API.
        if (((LocationAutocompleteCell.DataBuilder) cell.data).containsKey("place")
                && ((LocationAutocompleteCell.DataBuilder) cell.data).get("place") != null) {
            selectedPlace = (ParseObject)((LocationAutocompleteCell.DataBuilder) cell.data).get("place");
            selectedLocation = new Utils.Location(selectedPlace);
            addLocalRecent(selectedPlace);
            gotLocation();
        }
        else {
            // The dialog shown here is hidden in the callback on both success and failure.
            Utils.showProgressDialog(getActivity());
            final LocationAutocompleteCell.DataBuilder cellData =
                    (LocationAutocompleteCell.DataBuilder) cell.data;
            Places.GeoDataApi.getPlaceById(mGoogleApiClient, (String)cellData.get("placeId"))
                    .setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(@NonNull PlaceBuffer places) {
                            // Success needs an OK status and at least one place; only the first
                            // place is used.
                            final boolean found = places.getStatus().isSuccess() && places.getCount() > 0;
                            if (found) {
                                final Place myPlace = places.get(0);

                                // The Place object is only built in memory here; nothing in this
                                // method saves it.
                                ParseObject place =
                                        new ParseObject("Place");
                                place.put("type", Constants.PlaceType.Recent.ordinal());
                                place.put("name", myPlace.getName());
                                place.put("address", myPlace.getAddress());
                                place.put("placeID", myPlace.getId());
                                place.put("location", new ParseGeoPoint(
                                        myPlace.getLatLng().latitude,
                                        myPlace.getLatLng().longitude));

                                selectedPlace = place;
                                selectedLocation = new Utils.Location(selectedPlace);
                                addLocalRecent(place);
                            } else {
                                Toast.makeText(getContext(), "Failed to get location.", Toast.LENGTH_SHORT).show();
                            }
                            // The Place fields were copied into the ParseObject before this, since
                            // entries of a released buffer must not be read.
                            places.release();
                            Utils.hideProgressDialog(getActivity());
                            // This runs only when the lookup succeeded.
                            if (found)
                                gotLocation();
                        }
                    });
        }
    }

    /**
     * Moves po to the front of localRecents, dropping any entry with the same placeID and keeping
     * at most three, e.g. [A,B,C] plus new D gives [D,A,B,C], trimmed to [D,A,B]; objects without
     * a placeID never match, so they are never deduplicated.
     */
    void addLocalRecent(final ParseObject po) {
        ParseObject exists = Utils.find(localRecents, new Predicate<ParseObject>() {
            public boolean apply(ParseObject parseObject) {
                return parseObject.has("placeID") && po.has("placeID") &&
                        parseObject.getString("placeID").equals(po.getString("placeID"));
            }
        });
        if (exists != null)
            localRecents.remove(exists);
        localRecents.add(0, po);
        while (localRecents.size() > 3)
            localRecents.remove(localRecents.size() - 1);
    }

    /**
     * Empty text removes suggestions and shows recents; non-empty text hides recents and requests
     * predictions if connected, and otherwise does nothing beyond updating currentQuery.
     */
    public void DoSearch(String s) {
        if (mGoogleApiClient == null)
            return;

        currentQuery = s;
        final String query = s;

        if (TextUtils.isEmpty(s)) {
            adapter.tableMap.removeSection("suggestions");
            addRecents();
        }
        else if (mGoogleApiClient.isConnected()) {
            adapter.tableMap.removeSection("recents");
            adapter.notifyDataSetChanged();

            LatLngBounds bounds = null;
            // Predictions are biased toward bounds computed by Utils.computeBounds with 100 around
            // the user's stored location; without one, no bounds are passed.
            ParseGeoPoint gp = ParseUser.getCurrentUser().getParseGeoPoint("location");
            if (gp != null)
                bounds = Utils.computeBounds(new LatLng(gp.getLatitude(), gp.getLongitude()), 100);

            Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, s, bounds, null)
                    .setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
                        @Override
                        public void onResult(@NonNull final AutocompletePredictionBuffer item) {
                            // The result is moved to the main thread before the adapter or Toast
                            // is touched.
                            Utils.runOnMainThread(getContext(), new Runnable() {
                                @Override
                                public void run() {
                                    // A result for outdated text is released without updating the
                                    // list.
                                    if (!query.equals(currentQuery)) {
                                        item.release();
                                        return;
                                    }
                                    Status status = item.getStatus();
                                    if (!status.isSuccess())
                                        Toast.makeText(getContext(), "Error finding Google Places: " + status.toString(), Toast.LENGTH_SHORT)
                                                .show();
                                    else {
                                        adapter.tableMap.removeSection("suggestions");
                                        TableMap.TableSection ts = adapter.tableMap.addSection("suggestions");
                                        for (int i = 0; i < item.getCount(); i++) {
                                            final AutocompletePrediction ap = item.get(i);
                                            // A prediction whose placeID matches a server-loaded
                                            // recent is shown from that stored Place; only recents
                                            // is checked, not localRecents.
                                            ParseObject exists =  Utils.find(recents, new Predicate<ParseObject>() {
                                                @Override
                                                public boolean apply(ParseObject parseObject) {
                                                    return parseObject.getString("placeID").equals(ap.getPlaceId());
                                                }
                                            });

                                            if (exists != null)
                                                ts.addCellWithId("recent").setTypeId(R.id.location_autocomplete_cell)
                                                        .setData(new LocationAutocompleteCell.DataBuilder().setParseData(exists));
                                            else {
                                                // The first two parts of the split prediction text
                                                // are shown, and the placeId is kept so a tap can
                                                // resolve the place later.
                                                String[] temp = Utils.stripAddressAndSplit(ap.getFullText(null).toString());
                                                ts.addCellWithId("suggestion").setTypeId(R.id.location_autocomplete_cell)
                                                        .setData(new LocationAutocompleteCell.DataBuilder().setData(temp[0], temp[1], ap.getPlaceId()));
                                            }
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                    // Released on both the error and success paths, after all
                                    // predictions were read.
                                    item.release();
                                }
                            });
                        }
                    });

        }
    }

    /**
     * While non-null, addRecents shows no recents; the onConnected callback consumes it.
     */
    public String initialSearch;

    /**
     * Rebuilds the recents section from localRecents followed by recents, keeping the first object
     * per placeID, e.g. local [X(id1)] and server [Y(id1), Z(id2)] give [X, Z]; objects lacking a
     * placeID are always kept. The section is added only when non-empty, but the adapter is always
     * notified.
     */
    void addRecents() {
        adapter.tableMap.removeSection("recents");
        if (initialSearch == null) {
            List<ParseObject> noDupes = new ArrayList<>();
            List<ParseObject> temp = new ArrayList<>();
            temp.addAll(localRecents);
            temp.addAll(recents);
            for (final ParseObject po : temp) {
                if (!Utils.contains(noDupes, new Predicate<ParseObject>() {
                    @Override
                    public boolean apply(ParseObject parseObject) {
                        return parseObject.has("placeID") && po.has("placeID") &&
                                parseObject.getString("placeID").equals(po.getString("placeID"));
                    }
                }))
                    noDupes.add(po);
            }

            if (!noDupes.isEmpty()) {
                TableMap.TableSection ts = adapter.tableMap.addSection("recents");
                for (ParseObject po : noDupes)
                    ts.addCellWithId("recent").setTypeId(R.id.location_autocomplete_cell)
                            .setData(new LocationAutocompleteCell.DataBuilder().setParseData(po));
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Without a selection nothing is sent; otherwise the direct handler is called first, then the
     * broadcast with the serialized location and any userData.
     */
    void gotLocation() {
        if (selectedLocation == null)
            return;

        if (handler != null)
            handler.onLocation(selectedLocation);

        Intent intent = new Intent("got_location");
        intent.putExtra("location", Utils.Location.serialize(selectedLocation));
        if (userData != null)
            intent.putExtra("broadcast_user_data_key", userData);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Static, so both lists are shared by all picker instances; recents is replaced by each
     * onCreateView query, while picks in localRecents carry over to later pickers.
     */
    static List<ParseObject> recents = new ArrayList<>();
    static List<ParseObject> localRecents = new ArrayList<>();
}
