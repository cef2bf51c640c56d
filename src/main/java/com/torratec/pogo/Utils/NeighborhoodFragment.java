/*
 * Runs a fragment with no view that looks up Google Places by place id and passes each result's
 * name to its host. onStart builds and connects a Places GeoData client only when Play Services is
 * available, and onStop disconnects it, so lookups rely on the fragment being started. onAttach
 * takes the host context as the NeighborhoodListener that receives results.
 * getNeighborhoodFromPlaceId sends an asynchronous request and returns at once; the callback later
 * reports success or failure to that listener, together with the caller's tag.
 */
package com.torratec.pogo.Utils;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;

public class NeighborhoodFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    NeighborhoodListener listener;

    public interface NeighborhoodListener {
        void onGotNeighborhood(String neighborhood, String tag);
        void onError(String message, String tag);
    }

    GoogleApiClient mGoogleApiClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning null means the fragment draws nothing; it exists only to tie the Places client
        // to the host's start and stop lifecycle.
        return null;
    }


    @Override
    public void onStart() {
        super.onStart();

        // If Play Services is unavailable no client is built and the field is left as it was, so
        // the Places request is made with whatever client the field already holds.
        if (Utils.isGooglePlayServicesAvailable(getActivity())) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext(), this, this)
                    .addApi(Places.GEO_DATA_API)
                    .build();

            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The null check covers a start in which Play Services was unavailable and no client was
        // ever built.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Clearing the listener first means a host that does not implement the interface leaves it
        // null rather than keeping a listener from an earlier attach; results are then logged but
        // dropped.
        listener = null;
        try {
            listener = (NeighborhoodListener) context;
        } catch (ClassCastException e) {
            Log.d("warning", "context must implement NeighborhoodListener");
        }

    }


    /**
     * The tag is handed back unchanged with the result or error, so a caller with several lookups
     * in flight can tell which request a callback answers.
     */
    public void getNeighborhoodFromPlaceId(String placeId, final String tag) {
        PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient,
                placeId);
        placeResult.setResultCallback(new ResultCallback<PlaceBuffer>() {

            @Override
            public void onResult(PlaceBuffer places) {

                // Success needs both an OK status and at least one place; only the first place in
                // the buffer is used, and its name is what is reported.
                if (places.getStatus().isSuccess() && places.getCount() > 0) {
                    final Place myPlace = places.get(0);
                    if (listener != null)
                        listener.onGotNeighborhood(myPlace.getName().toString(), tag);

                } else {
                    Log.e("neighborhood", "Place not found");
                    if (listener != null)
                        listener.onError("Place not found", tag);
                }
                // The buffer is released after the name has been copied into a String, so the
                // value the listener received does not depend on the buffer.
                places.release();
            }
        });
    }



    /**
     * No action is taken on connect, suspension or failure; lookups do not wait for onConnected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
