/*
 * Shows the user's rides in two tabs, upcoming and history, each backed by a Utils.TabData whose
 * RecyclerAdapter is filled from Parse. A load takes two round trips: a ride query from
 * Utils.getRidesQuery, then the cloud function "GetBatchRideData" with the found object ids; its
 * results are sorted and grouped into date sections below a header cell showing setupRideView.
 * History loads the first time its tab is selected, while onResume and refresh reload whichever
 * tab is current. An empty result shows a placeholder whose button, like the header cell, opens
 * the carpool-group dialog.
 */
package com.torratec.pogo.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.AnimatedTabHostListener;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.SetupRideCreateSelectCarpoolGroupDialog;
import com.torratec.pogo.views.TableCells.CustomViewCell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RidesFragment extends Fragment
        implements ClickableViewHolder.OnItemClickListener, FragmentInterface, Utils.Refresher {

    TabHost host;
    View contentView;
    View noRidesView;
    View noHistoryView;
    View setupRideView;

    /**
     * Set as soon as a history load starts, not when it succeeds, so later tab switches never
     * reload it; only refresh reloads history after that.
     */
    boolean loadedHistory = false;

    /**
     * Keys must equal the TabSpec tags, because lookups use host.getCurrentTabTag().
     */
    Map<String, Utils.TabData> tabs = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // This local shadows the field: the field keeps the inner R.id.contentView child, and the
        // inflated root is what gets returned.
        View contentView = inflater.inflate(R.layout.fragment_tabs_recycler, parent, false);
        this.contentView = contentView.findViewById(R.id.contentView);

        host = (TabHost) contentView.findViewById(R.id.tabHost);
        host.setup();

        TabHost.TabSpec upcoming = host.newTabSpec("upcoming");
        upcoming.setContent(R.id.tab1);
        upcoming.setIndicator(Utils.createTabView("Upcoming", inflater));
        host.addTab(upcoming);

        Utils.TabData upcomingData = new Utils.TabData();
        upcomingData.setupWithView(getContext(), this, this, contentView.findViewById(R.id.tab1));
        tabs.put("upcoming", upcomingData);

        TabHost.TabSpec history = host.newTabSpec("history");
        history.setIndicator(Utils.createTabView("History", inflater));
        history.setContent(R.id.tab2);
        host.addTab(history);

        Utils.TabData historyData = new Utils.TabData();
        historyData.setupWithView(getContext(), this, this, contentView.findViewById(R.id.tab2));
        tabs.put("history", historyData);

        host.getTabWidget().setDividerDrawable(null);
        host.setOnTabChangedListener(new AnimatedTabHostListener(host, new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Only the first switch to history triggers a load; upcoming is loaded by the
                // refresh in onResume.
                if (!loadedHistory && "history".equals(s)) {
                    loadRides(tabs.get("history").adapter, true);
                }
            }
        }));

        // Each empty-state view is layered into its tab's FrameLayout and stays hidden until a
        // load returns zero rides.
        noRidesView = inflater.inflate(R.layout.view_empty_rides_cell, parent, false);
        ((FrameLayout) contentView.findViewById(R.id.tab1)).addView(noRidesView);
        noRidesView.setVisibility(View.GONE);
        noRidesView.findViewById(R.id.btnCreateRide).setOnClickListener(doOrganize);

        noHistoryView = inflater.inflate(R.layout.view_empty_rides_cell, parent, false);
        ((FrameLayout) contentView.findViewById(R.id.tab2)).addView(noHistoryView);
        noHistoryView.setVisibility(View.GONE);
        noHistoryView.findViewById(R.id.btnCreateRide).setOnClickListener(doOrganize);

        // Inflated once and reused as the header cell's view on every load of either tab.
        setupRideView = inflater.inflate(R.layout.view_organize_carpool_cell, parent, false);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void refresh() {
        // The current tab is reloaded even when history was already loaded.
        if ("history".equals(host.getCurrentTabTag())) {
            loadRides(tabs.get("history").adapter, true);
        } else {
            loadRides(tabs.get("upcoming").adapter, false);
        }
    }

    void loadRides(final RecyclerAdapter adapter, final boolean history) {
        if (history) {
            loadedHistory = true;
        }

        Utils.showProgressDialog(getActivity());
        Utils.getRidesQuery(history).findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> rides, ParseException parseException) {
                // On a query error the dialog is hidden and the adapter is left untouched.
                if (Utils.handleParseError(getActivity(), parseException)) {
                    Utils.hideProgressDialog(getActivity());
                    return;
                }

                Utils.showProgressDialog(getActivity());
                // Only the ids of the found rides are sent, and the cloud function's returned list
                // stands in for the query results from here on.
                ParseCloud.callFunctionInBackground("GetBatchRideData", new HashMap<String, Object>() {{
                    put("objectIds", Utils.objectIds(rides));
                }}, new FunctionCallback<List<ParseObject>>() {
                    @Override
                    public void done(List<ParseObject> rides, ParseException e) {
                        if (!Utils.handleParseError(getActivity(), e)) {
                            // Sections are cleared only on success; on failure the old rows
                            // remain, though notifyDataSetChanged below still runs.
                            adapter.tableMap.sections.clear();

                            if (history) {
                                noHistoryView.setVisibility(rides.isEmpty() ? View.VISIBLE : View.GONE);
                            } else {
                                noRidesView.setVisibility(rides.isEmpty() ? View.VISIBLE : View.GONE);
                            }

                            // The "setup_ride" header is added only when rides exist; with none,
                            // the placeholder view is the only prompt.
                            if (!rides.isEmpty()) {
                                adapter.tableMap.addSection("header", null).
                                        addCellWithId("setup_ride").setTypeId(R.id.custom_view_cell).
                                        setData(new CustomViewCell.DataBuilder().setView(setupRideView));

                                // History runs newest first and upcoming soonest first, and
                                // sorting must come before grouping because a new section opens
                                // whenever the title changes, so equal titles have to be adjacent.
                                if (history) {
                                    Utils.sortRidesDescending(rides);
                                } else {
                                    Utils.sortRidesAscending(rides);
                                }
                                // The empty starting title makes the first ride open a section,
                                // provided its title is not empty.
                                String currentSectionTitle = "";
                                TableMap.TableSection currentSection = null;
                                for (ParseObject ride : rides) {
                                    String section;
                                    if (history) {
                                        section = Utils.todayYesterdayLastWeekOrOlder(ride.getDate("date"));
                                    } else {
                                        section = Utils.friendlyDateOrToday(ride.getDate("date"));
                                    }
                                    // Example: rides whose section titles run A, A, B give two
                                    // sections, the first holding two ride cards and the second
                                    // holding one.
                                    if (!section.equals(currentSectionTitle)) {
                                        currentSectionTitle = section;
                                        currentSection = adapter.tableMap.addSection("rides", section).showSeparators(R.layout.cell_section_separator_small);
                                    }
                                    currentSection.addCellWithId("ride").setData(ride).setTypeId(R.id.ride_card);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                        Utils.hideProgressDialog(getActivity());
                    }
                });

                Utils.hideProgressDialog(getActivity());
            }
        });
    }

    View.OnClickListener doOrganize = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new SetupRideCreateSelectCarpoolGroupDialog().show(getActivity().getSupportFragmentManager(), "organize");
        }
    };

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        // The position indexes the current tab's tableMap across all its sections; only the
        // "setup_ride" cell reacts here, and ride cards do nothing in this handler.
        RecyclerAdapter adapter = tabs.get(host.getCurrentTabTag()).adapter;
        if ("setup_ride".equals(adapter.tableMap.getCell(position).id)) {
            // A null view is passed, which works because doOrganize never reads its argument.
            doOrganize.onClick(null);
        }
    }

    @Override
    public String getTitle() {
        return "Rides";
    }
}
