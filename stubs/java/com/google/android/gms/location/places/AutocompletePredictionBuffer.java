// Stand-in for Google Play services places: AutocompletePredictionBuffer, the suggestions a search returned, with its status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * release is empty here, unlike the real buffer, which frees its held data.
 */
public final class AutocompletePredictionBuffer implements Result {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int position) {
        return predictions.get(position);
    }

    /**
     * Does nothing in this stub, so predictions stay readable after release; the real buffer frees
     * its data here.
     */
    public void release() {
    }
}
