/*
 * Shows a ride-search screen whose criteria (pickup, dropoff, date, time) live in a headless child
 * RideDetailsInputFragment tagged "details", plus three Share/Ride/Drive filter toggles. Tapping a
 * criterion button asks that fragment to pick a value, and tapping its delete control clears it;
 * either change ends in updated(). updated() copies the criteria into the app-wide ride-params
 * map, refreshes the button labels and calls loadSuggestions(). loadSuggestions() sends the set
 * criteria to the "GetMatches" cloud function and fills the recycler with a header cell and one
 * "route" cell per match. When nothing comes back, showEmpty() shows either a prompt view or a
 * no-results view.
 */
package com.torratec.pogo.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ButtonLayout;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.CreateRoutePostActivity;
import com.torratec.pogo.MyApplication;
import com.torratec.pogo.R;
import com.torratec.pogo.RoutePostDetailsActivity;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.CustomViewCell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the details fragment's listener so that every criterion change made there reaches
 * updated().
 */
public class DiscoverFragment extends Fragment implements ClickableViewHolder.OnItemClickListener, RideDetailsInputFragment.RideDetailsInputListener {

    protected RecyclerAdapter adapter;

    ButtonLayout btnPickup;
    ButtonLayout btnDropoff;
    ButtonLayout btnTime;
    ButtonLayout btnDate;
    ButtonLayout btnFilter;

    ToggleButton btnFilterShare;
    ToggleButton btnFilterRide;
    ToggleButton btnFilterDrive;
    View btnImport;

    View filterView;
    View headerView;

    View initialStateView;
    View emptyStateView;
    View resultsHeaderView;

    /**
     * Holds the three type toggles so that any change in their selection triggers updated().
     */
    SelectionGroup typeSelectionGroup = new SelectionGroup(true, false);

    public interface IFilterToggleListener {
        public void onToggle(boolean open);
    }

    public void setFilterToggleListener(IFilterToggleListener listener) {
        toggleListener = listener;
    }

    /**
     * Optional observer told the new open state each time toggleFilter() runs.
     */
    IFilterToggleListener toggleListener;

    public DiscoverFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the child fragment manager has already restored the "details" fragment,
        // so it is looked up first; a new one is added only on first creation. Its state then
        // survives configuration changes.
        RideDetailsInputFragment detailsFragment = (RideDetailsInputFragment)getChildFragmentManager().findFragmentByTag("details");
        if(detailsFragment == null) {
            detailsFragment = new RideDetailsInputFragment();
            getChildFragmentManager().beginTransaction().add(detailsFragment, "details").commit();
        }

        // Called on every creation because the listener reference is not restored along with the
        // fragment.
        detailsFragment.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_discover, container, false);

        adapter = new RecyclerAdapter(getActivity());

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        filterView = rootView.findViewById(R.id.filterView);

        headerView = rootView.findViewById(R.id.headerView);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner stops at once; the progress dialog shown by
                // loadSuggestions() marks the load instead.
                loadSuggestions();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // These three views are inflated detached (attachToRoot false) and kept in fields; later
        // they are handed to custom_view_cell cells as their content.
        initialStateView = inflater.inflate(R.layout.view_discover_initial, container, false);

        resultsHeaderView = inflater.inflate(R.layout.cell_section_header_title_label, container, false);

        emptyStateView = inflater.inflate(R.layout.view_discover_empty, container, false);
        // On the no-results view, this button opens route-post creation.
        final View btnSavePlace = emptyStateView.findViewById(R.id.btnSavePlace);
        btnSavePlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), CreateRoutePostActivity.class);
                startActivity(intent);
            }
        });

        // Clears the criterion that belongs to the button whose delete control was tapped, then
        // reapplies the search through updated().
        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RideDetailsInputFragment detailsFragment = (RideDetailsInputFragment)getChildFragmentManager().findFragmentByTag("details");
                if(view == btnDate) {
                    detailsFragment.date = null;
                } else if(view == btnTime) {
                    detailsFragment.time = null;
                } else if(view == btnPickup) {
                    detailsFragment.pickup = null;
                } else if(view == btnDropoff) {
                    detailsFragment.dropoff = null;
                }

                updated();
            }
        };

        // Dispatches a tap to the matching chooser on the details fragment. Import exists only
        // here and has no delete handler.
        View.OnClickListener onClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                RideDetailsInputFragment detailsFragment = (RideDetailsInputFragment)getChildFragmentManager().findFragmentByTag("details");
                if(view == btnDate) {
                    detailsFragment.chooseDate();
                } else if(view == btnTime) {
                    detailsFragment.chooseTime();
                } else if(view == btnPickup) {
                    detailsFragment.choosePickupLocation();
                } else if(view == btnDropoff) {
                    detailsFragment.chooseDropoffLocation();
                } else if(view == btnImport) {
                    detailsFragment.doImport();
                }
            }
        };

        btnFilter = (ButtonLayout)rootView.findViewById(R.id.btnFilter);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilter();
            }
        });

        btnFilterShare = (ToggleButton)rootView.findViewById(R.id.btnShare);
        btnFilterRide = (ToggleButton)rootView.findViewById(R.id.btnRide);
        btnFilterDrive = (ToggleButton)rootView.findViewById(R.id.btnDrive);

        // All three types start selected, so the first search asks for drive, ride and share
        // matches together.
        btnFilterShare.setSelected(true);
        btnFilterRide.setSelected(true);
        btnFilterDrive.setSelected(true);

        typeSelectionGroup.add(btnFilterShare);
        typeSelectionGroup.add(btnFilterRide);
        typeSelectionGroup.add(btnFilterDrive);

        typeSelectionGroup.setOnSelectionListener(new SelectionGroup.SelectionChangedListener() {
            @Override
            public void onSelection(SelectionGroup selectionGroup) {
                updated();
            }
        });

        btnDate = (ButtonLayout)rootView.findViewById(R.id.btnDate);
        btnDate.setDeleteListener(deleteListener);
        btnDate.setOnClickListener(onClickListener);

        btnTime = (ButtonLayout)rootView.findViewById(R.id.btnTime);
        btnTime.setDeleteListener(deleteListener);
        btnTime.setOnClickListener(onClickListener);

        btnPickup = (ButtonLayout)rootView.findViewById(R.id.btnPickup);
        btnPickup.setDeleteListener(deleteListener);
        btnPickup.setOnClickListener(onClickListener);

        btnDropoff = (ButtonLayout)rootView.findViewById(R.id.btnDropoff);
        btnDropoff.setDeleteListener(deleteListener);
        btnDropoff.setOnClickListener(onClickListener);

        btnImport = rootView.findViewById(R.id.btnImport);
        btnImport.setOnClickListener(onClickListener);

        // First load when the view is built; onStart() then calls updated(), which loads again.
        loadSuggestions();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        updated();
        // Runs on every start, so returning to this screen re-syncs the labels and the shared map
        // and re-queries.
        MyApplication.logEvent("Search");
    }

    public boolean isOpen() {
        // The null check lets callers ask before onCreateView has run; the answer is then false.
        return filterView != null && filterView.getVisibility() == View.VISIBLE;
    }

    /**
     * Closing the filter panel applies its changes through updated(); opening it only shows the
     * panel.
     */
    public void toggleFilter() {
        if(filterView.getVisibility() == View.VISIBLE) {
            filterView.setVisibility(View.GONE);
            updated();
        } else {
            filterView.setVisibility(View.VISIBLE);
        }

        if(toggleListener != null) {
            toggleListener.onToggle(filterView.getVisibility() == View.VISIBLE);
        }
    }

    void loadSuggestions() {
        // No search runs until the "details" child fragment exists.
        final RideDetailsInputFragment detailsFragment = (RideDetailsInputFragment)getChildFragmentManager().findFragmentByTag("details");
        if(detailsFragment == null) {
            return;
        }

        final BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.showProgressDialog();
        // Only the criteria that are set become parameters. For example, with only a dropoff
        // chosen and Drive selected, params holds just "to" and "drive".
        final HashMap<String, Object> params = new HashMap<>();

        if(detailsFragment.pickup != null) {
            params.put("from", detailsFragment.pickup.locationMap());
        }

        if(detailsFragment.dropoff != null) {
            params.put("to", detailsFragment.dropoff.locationMap());
        }

        if(detailsFragment.date != null) {
            params.put("day", Utils.dayOfWeekAbbrev(detailsFragment.date));
        }

        if(detailsFragment.time != null) {
            params.put("time", detailsFragment.time);
        }

        // A deselected type is left out of the map rather than sent as false.
        if(btnFilterDrive.isSelected()) {
            params.put("drive", true);
        }

        if(btnFilterRide.isSelected()) {
            params.put("ride", true);
        }

        if(btnFilterShare.isSelected()) {
            params.put("share", true);
        }

        ParseCloud.callFunctionInBackground("GetMatches", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object results, ParseException e) {
                // If the fragment was detached while the call ran, the views cannot be touched, so
                // only the dialog is dismissed.
                if (!isAdded()) {
                    baseActivity.hideProgressDialog();
                    return;
                }

                List<ParseObject> resultList = (List<ParseObject>)results;
                if (!Utils.handleParseError(getContext(), e) && !resultList.isEmpty())  {

                    // Each successful load rebuilds the table from scratch with one "drivers"
                    // section.
                    adapter.tableMap.sections.clear();
                    TableMap.TableSection resultsSection = adapter.tableMap.addSectionUnique("drivers", null, 0);

                    ArrayList<TableMap.TableCell> stationCells = new ArrayList<>();
                    String title = "";

                    // The header text depends on which locations were sent. Both give the
                    // similar-route title, "to" alone gives near-destination, "from" alone gives
                    // near-start, and neither leaves the title empty.
                    if(params.containsKey("from") && params.containsKey("to")) {
                        title = "Members with a similar route";
                    } else if(params.containsKey("to")) {
                        title = "Members going near here";
                    } else if(params.containsKey("from")) {
                        title = "Members starting near here";
                    }

                    ((TextView)resultsHeaderView.findViewById(R.id.lblTitle)).setText(title);
                    ((TextView)resultsHeaderView.findViewById(R.id.lblInfo)).setText("");
                    // The shared header view is reused on every load, so its info label is reset
                    // and hidden each time.
                    resultsHeaderView.findViewById(R.id.lblInfo).setVisibility(View.GONE);
                    resultsSection.addCellWithId("header")
                            .setTypeId(R.id.custom_view_cell)
                            .setData(new CustomViewCell.DataBuilder().setView(resultsHeaderView));

                    // Each match becomes a "route" cell carrying the ParseObject, followed by a
                    // separator.
                    for(ParseObject result : resultList) {
                        resultsSection.addCellWithId("route")
                                .setTypeId(R.id.route_post_cell)
                                .setData(result);
                        resultsSection.addSeparator(R.layout.cell_section_separator);
                    }

                    adapter.notifyDataSetChanged();
                } else {
                    // An error or an empty list both end in showEmpty().
                    showEmpty();
                }

                baseActivity.hideProgressDialog();
            }
        });
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        // The placeholder cell from showEmpty() is not clickable.
        if(cell.id.equals("empty")) {
            return;
        }

        if("route".equals(cell.id)) {
            Intent intent = new Intent(getContext(), RoutePostDetailsActivity.class);
            // The ParseObject goes into the application cache, and only its cache id travels in
            // the Intent.
            intent.putExtra("cacheId", MyApplication.cacheParseObject((ParseObject)cell.data));
            startActivity(intent);
        }
    }

    void showEmpty() {

        // Returns when the fragment is detached, since the child fragment manager and views would
        // not be usable then.
        if(!isAdded()) {
            return;
        }

        adapter.tableMap.sections.clear();
        TableMap.TableCell emptyCell = adapter.tableMap.addSection("empty").addCellWithId("empty").setTypeId(R.id.custom_view_cell);

        final RideDetailsInputFragment detailsFragment = (RideDetailsInputFragment)getChildFragmentManager().findFragmentByTag("details");
        // The initial prompt appears while neither location is set, even if a date or time is.
        // Once either location is set, the no-results view with its save-place button appears.
        if(detailsFragment == null || (detailsFragment.dropoff == null && detailsFragment.pickup == null)) {
            emptyCell.setData(new CustomViewCell.DataBuilder().setView(initialStateView));
        } else {
            emptyCell.setData(new CustomViewCell.DataBuilder().setView(emptyStateView));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void updated() {
        final RideDetailsInputFragment detailsFragment = (RideDetailsInputFragment)getChildFragmentManager().findFragmentByTag("details");
        if(detailsFragment == null) {
            return;
        }

        HashMap<String, Object> rideInputMap = MyApplication.getRideParams();
        if(rideInputMap == null) {
            rideInputMap = new HashMap<>();
            MyApplication.setRideParams(rideInputMap);
        }

        // Unset criteria are removed rather than stored as null, so a key exists in the shared map
        // only while its value is set.
        if(detailsFragment.pickup != null) {
            rideInputMap.put("pickup", detailsFragment.pickup);
        } else {
            rideInputMap.remove("pickup");
        }

        if(detailsFragment.dropoff != null) {
            rideInputMap.put("dropoff", detailsFragment.dropoff);
        } else {
            rideInputMap.remove("dropoff");
        }

        if(detailsFragment.date != null) {
            rideInputMap.put("date", detailsFragment.date);
        } else {
            rideInputMap.remove("date");
        }

        if(detailsFragment.time != null) {
            rideInputMap.put("time", detailsFragment.time);
        } else {
            rideInputMap.remove("time");
        }

        // Unlike the search parameters, the type flags are always stored, as true or false.
        rideInputMap.put("drive", btnFilterDrive.isSelected());
        rideInputMap.put("ride", btnFilterRide.isSelected());
        rideInputMap.put("share", btnFilterShare.isSelected());

        // An unset criterion sets its button label to an empty string.
        if(btnPickup != null) {
            btnPickup.setText(detailsFragment.pickup != null ? detailsFragment.pickup.address : "");
        }

        if(btnDropoff != null) {
            btnDropoff.setText(detailsFragment.dropoff != null ? detailsFragment.dropoff.address : "");
        }

        if(btnTime != null) {
            btnTime.setText(detailsFragment.time != null ? Utils.friendlyTime(detailsFragment.time) : "");
        }

        if(btnDate != null) {
            btnDate.setText(detailsFragment.date != null ? Utils.abbrevFriendlyDate(detailsFragment.date) : "");
        }

        loadSuggestions();
    }
}
