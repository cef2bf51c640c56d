/*
 * Lists the drivers that the "FindDriver" cloud function matches to the pickup, dropoff, day and
 * time supplied through setParams(), and lets the user pick some of them. Selection is tracked as
 * a list of object ids. getDrivers() turns it back into the fetched ParseObjects, and Continue is
 * enabled only while that selection is non-empty. Continue sends "got_discover_selection" to the
 * MessageListener, which can then call getDrivers(). Criteria and selected ids go into the
 * saved-instance bundle and come back in onCreateView before onStart() reloads.
 */
package com.torratec.pogo.views;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.BaseActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.MessageListener;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.InviteDialog;
import com.torratec.pogo.views.TableCells.SuggestedDriverCell;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FindDriverFragment extends Fragment implements ClickableViewHolder.OnItemClickListener {

    protected RecyclerAdapter adapter;

    View emptyState;
    View btnContinue;
    NavigationBar navBar;

    String btnText;

    /**
     * The ParseObjects from the last successful fetch; getDrivers() selects from this list.
     */
    List<ParseObject> results = new ArrayList<>();

    Utils.Location pickup;
    Utils.Location dropoff;
    Date date;
    Date time;

    MessageListener listener;

    /**
     * Object ids of the chosen drivers. After each load it keeps only ids that appear in the new
     * results.
     */
    ArrayList<String> selectedIds = new ArrayList<>();
    /**
     * When false, tapping an already-selected driver leaves it selected.
     */
    boolean allowDeselect = true;

    public FindDriverFragment() {
    }

    public void setAllowDeselect(boolean allowDeselect) {
        this.allowDeselect = allowDeselect;
    }

    /**
     * Must be called before onStart(), because loadSuggestions() reads pickup and dropoff without
     * null checks and passes date to dayOfWeekAbbrev.
     */
    public void setParams(Utils.Location pickup, Utils.Location dropoff, Date date, Date time) {
        this.pickup = pickup;
        this.dropoff = dropoff;
        this.date = date;
        this.time = time;
    }

    /**
     * Takes effect only if set before onCreateView, where the label is applied once.
     */
    public void setButtonText(String text) {
        this.btnText = text;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_find_drivers, container, false);

        adapter = new RecyclerAdapter(getActivity());

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);

        navBar = (NavigationBar)rootView.findViewById(R.id.navBar);

        navBar.btnLeft.setIcon(R.drawable.back);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.lblTitle.setText("Select Drivers");

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSuggestions();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        btnContinue = rootView.findViewById(R.id.btnContinue);
        // Starts disabled; only a tap that leaves at least one selected driver enables it.
        btnContinue.setEnabled(false);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.message("got_discover_selection");
                }
            }
        });

        if(btnText != null) {
            ((TextView) btnContinue).setText(btnText);
        }

        emptyState = rootView.findViewById(R.id.emptyState);

        View btnInvite = rootView.findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteDialog dialog = new InviteDialog();
                dialog.setAllowGroups(false);
                dialog.setShowPogoContacts(false);
                dialog.setShowPhoneContacts(true);
                dialog.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment dialog) {
                        InviteDialog inviteDialog = (InviteDialog)dialog;
                        // When the dialog closes, invitations go to the phone contacts selected in
                        // it.
                        Utils.inviteLocalContacts(inviteDialog.getSelectedContacts().localContacts);
                    }
                });
                dialog.show(getActivity().getSupportFragmentManager(), "invite");
            }
        });

        View btnDone = rootView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        // Restores the values written by onSaveInstanceState. Each key is present only if its
        // value was non-null, or for driverIds non-empty, so each one is checked first. Dates come
        // back from epoch milliseconds.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("date")) {
                date = new Date(savedInstanceState.getLong("date"));
            }
            if(savedInstanceState.containsKey("time")) {
                time = new Date(savedInstanceState.getLong("time"));
            }

            if(savedInstanceState.containsKey("pickup")) {
                // Locations are stored as serialized maps and rebuilt with
                // Utils.Location.deserialize.
                pickup = Utils.Location.deserialize((HashMap<String, Object>) savedInstanceState.getSerializable("pickup"));
            }

            if(savedInstanceState.containsKey("dropoff")) {
                dropoff = Utils.Location.deserialize((HashMap<String, Object>) savedInstanceState.getSerializable("dropoff"));
            }

            if(savedInstanceState.containsKey("driverIds")) {
                selectedIds = savedInstanceState.getStringArrayList("driverIds");
            }
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(date != null) {
            outState.putLong("date", date.getTime());
        }

        if(time != null) {
            outState.putLong("time", time.getTime());
        }

        if(pickup != null) {
            outState.putSerializable("pickup", Utils.Location.serialize(pickup));
        }

        if(dropoff != null) {
            outState.putSerializable("dropoff", Utils.Location.serialize(dropoff));
        }

        // An empty selection is not saved, so on restore selectedIds keeps its empty default.
        if(!selectedIds.isEmpty()) {
            outState.putStringArrayList("driverIds", selectedIds);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so the list and the pruned selection always reflect a fresh
        // query.
        loadSuggestions();
    }

    /**
     * The result follows the order of results, not the order of selection. Ids with no matching
     * fetched object are skipped.
     */
    public List<ParseObject> getDrivers() {
        List<ParseObject> drivers = new ArrayList<>();
        for(ParseObject result : results) {
            if(selectedIds.contains(result.getObjectId())) {
                drivers.add(result);
            }
        }
        return drivers;
    }

    void loadSuggestions() {
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.showProgressDialog();
        // Parameters are built in a double-brace HashMap subclass, with the date reduced to a
        // day-of-week abbreviation.
        ParseCloud.callFunctionInBackground("FindDriver", new HashMap<String, Object>() {{
            put("from", pickup.locationMap());
            put("to", dropoff.locationMap());
            put("day", Utils.dayOfWeekAbbrev(date));
            put("time", time);
        }}, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {

                List<ParseObject> matches;
                if(e == null && !(matches = (List<ParseObject>) response).isEmpty()) {
                    baseActivity.showProgressDialog();
                    // Matches are fetched with fetchAllIfNeeded so that their data is available
                    // before the cells are built.
                    ParseObject.fetchAllIfNeededInBackground(matches, new FindCallback<ParseObject>() {
                        @Override
                        public void done(List<ParseObject> results, ParseException e) {

                            // results is replaced even on failure, so getDrivers() never returns
                            // drivers from an earlier load.
                            FindDriverFragment.this.results = results != null ? results : new ArrayList<ParseObject>();

                            if(e != null || results.isEmpty()) {
                                showEmpty();
                                return;
                            }

                            emptyState.setVisibility(View.GONE);

                            // The same "drivers" section is reused and cleared, so a refresh
                            // replaces its cells rather than adding more.
                            TableMap.TableSection resultsSection = adapter.tableMap.addSectionUnique("drivers", "Drivers in your community", 0);
                            resultsSection.clear();

                            ArrayList<String> resultDriverIds = new ArrayList<>();

                            for (ParseObject result : results) {
                                // Prior selections are carried over only for drivers still in the
                                // results. For example, with selected ids {a, b} and results [b,
                                // c], cell b shows as selected and selectedIds becomes [b].
                                boolean isSelected = selectedIds.contains(result.getObjectId());
                                if(isSelected) {
                                    resultDriverIds.add(result.getObjectId());
                                }
                                resultsSection.addCellWithId("driver").setTypeId(R.id.suggested_driver_cell).setData(new SuggestedDriverCell.DataBuilder().setDriver(result).setSelected(isSelected));
                                resultsSection.addSeparator(R.layout.cell_section_separator_small);
                            }

                            selectedIds = resultDriverIds;
                            // This can only keep Continue enabled or disable it, never enable it.
                            // It stays on only if it already was and some selection survived the
                            // pruning.
                            btnContinue.setEnabled(btnContinue.isEnabled() && !selectedIds.isEmpty());

                            adapter.notifyDataSetChanged();

                            baseActivity.hideProgressDialog();
                        }
                    });
                } else {
                    showEmpty();
                }

                baseActivity.hideProgressDialog();
            }
        });
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        // The driver comes from the cell's DataBuilder "driver" entry, set when the cell was built
        // in loadSuggestions().
        ParseObject driver = (ParseObject)((SuggestedDriverCell.DataBuilder)cell.data).get("driver");

        // Tapping adds an unselected driver. A selected one is removed only when allowDeselect is
        // true.
        if(!selectedIds.contains(driver.getObjectId())) {
            selectedIds.add(driver.getObjectId());
        } else if(allowDeselect) {
            selectedIds.remove(driver.getObjectId());
        }

        ((SuggestedDriverCell.DataBuilder)cell.data).setSelected(selectedIds.contains(driver.getObjectId()));

        // Only the tapped row is rebound, so its selected look updates without a full refresh.
        adapter.notifyItemChanged(position);

        // Computed through getDrivers(), so only selections present in the current results count.
        btnContinue.setEnabled(!getDrivers().isEmpty());
    }

    void showEmpty() {
        // Clears the list, shows the empty-state view and drops the whole selection, which also
        // disables Continue.
        adapter.tableMap.sections.clear();
        adapter.notifyDataSetChanged();
        emptyState.setVisibility(View.VISIBLE);
        selectedIds.clear();
        btnContinue.setEnabled(false);
    }
}
