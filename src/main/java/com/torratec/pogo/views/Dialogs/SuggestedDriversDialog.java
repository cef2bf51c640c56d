/*
 * Lets the user pick one or more drivers suggested by the "FindDriver" Parse cloud function for a
 * trip. initWithData must be called with pickup, dropoff, date and time before the dialog starts,
 * because onStart calls loadSuggestions and it reads all four to build the function's parameters.
 * The returned drivers are fetched in full and listed in one "drivers" section; tapping a row
 * toggles that driver in selectedDrivers, which both getSelection and getDrivers return. The back
 * button empties the selection before dismissing, while Continue, enabled only while at least one
 * driver is selected, dismisses and keeps it.
 */
package com.torratec.pogo.views.Dialogs;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.android.internal.util.Predicate;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.SuggestedDriverCell;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SuggestedDriversDialog extends FullscreenDialog implements ClickableViewHolder.OnItemClickListener {
    NavigationBar navBar;
    View btnContinue;
    protected RecyclerAdapter adapter;
    /**
     * Matched by objectId and kept across reloads, so rows are rebuilt already selected after a
     * refresh.
     */
    List<ParseObject> selectedDrivers = new ArrayList<>();

    Utils.Location pickup;
    Utils.Location dropoff;
    Date date;
    Date time;

    public List<ParseObject> getSelection() {
        return selectedDrivers;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullscreenDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Suggestions are requested again each time the dialog starts.
        loadSuggestions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog()!=null) {
            // Keeps the soft keyboard hidden when the dialog window opens.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        View view = inflater.inflate(R.layout.dialog_suggested_drivers, container, false);

        adapter = new RecyclerAdapter(getActivity());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        android.support.v7.widget.LinearLayoutManager linearLayoutManager = new FixedLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);


        // Header

        navBar = (NavigationBar)view.findViewById(R.id.navBar);
        {
            navBar.btnLeft.setIcon(R.drawable.back_white);
            navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assigns a new empty list instead of clearing the old one, so a list
                    // reference already obtained from getSelection keeps its contents.
                    selectedDrivers = new ArrayList<>();
                    dismiss();
                }
            });
            navBar.btnRight.setVisibility(View.INVISIBLE);
            navBar.lblTitle.setText("Select Drivers");

            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Stops the swipe spinner right away, before the background load finishes;
                    // loadSuggestions shows its own progress dialog instead.
                    loadSuggestions();
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            btnContinue = view.findViewById(R.id.btnContinue);
            // Continue starts disabled; onItemClicked enables it once a driver is selected.
            btnContinue.setEnabled(false);

            btnContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        return view;
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        final SuggestedDriverCell.DataBuilder data = (SuggestedDriverCell.DataBuilder) cell.data;
        SuggestedDriverCell cl = (SuggestedDriverCell)holder;
        // The driver is read from the cell's data under the "driver" key.
        final ParseObject driver = (ParseObject) data.get("driver");

        // Looks up the driver by objectId rather than by reference, so the match holds even when a
        // reload gives different object instances for the same driver; null means not yet
        // selected.
        ParseObject contact = Utils.find(selectedDrivers, new Predicate<ParseObject>() {
            @Override
            public boolean apply(ParseObject selected) {
                return selected.getObjectId().equals(driver.getObjectId());
            }
        });

        // Toggles the selection: the first tap on a driver adds it and a second tap on the same
        // row removes it.
        if (contact == null) {
            selectedDrivers.add(driver);
        } else {
            selectedDrivers.remove(contact);
        }
        ((SuggestedDriverCell.DataBuilder) cell.data).setSelected(contact == null);
        adapter.notifyItemChanged(position);

        // Continue stays enabled only while at least one driver is selected.
        btnContinue.setEnabled(!(selectedDrivers.isEmpty()));
    }




    /**
     * Only stores the references; loadSuggestions reads them later, when the dialog starts or is
     * refreshed.
     */
    public void initWithData(Utils.Location pickup, Utils.Location dropoff, Date date, Date time) {
        this.pickup = pickup;
        this.dropoff = dropoff;
        this.date = date;
        this.time = time;
    }

    public List<ParseObject> getDrivers() {
        return selectedDrivers;
    }

    void loadSuggestions() {
        showProgressDialog();
        // Sends pickup and dropoff as location maps, the weekday abbreviation taken from date as
        // "day", and the time Date as "time".
        ParseCloud.callFunctionInBackground("FindDriver", new HashMap<String, Object>() {
            {
                put("from", pickup.locationMap());
                put("to", dropoff.locationMap());
                put("day", Utils.dayOfWeekAbbrev(date));
                put("time", time);
            }
        },  new FunctionCallback<Object>() {
            @Override
            public void done(final Object results, ParseException e) {
                // The do/while(false) lets break skip showEmpty on the success path; every other
                // path falls through to showEmpty.
                do {
                    if (e == null) {
                        // The function result is treated as a list of ParseObject drivers.
                        List<ParseObject> drivers = (List<ParseObject>)results;

                        if (!drivers.isEmpty()) {

                            // Shown again for the second request, because the hideProgressDialog
                            // at the end of the outer callback runs right after this fetch is
                            // started.
                            showProgressDialog();

                            // Loads the full data of any driver objects that are not yet fetched
                            // before they are listed.
                            ParseObject.fetchAllIfNeededInBackground(drivers, new FindCallback<ParseObject>() {
                                @Override
                                public void done(List<ParseObject> list, ParseException e) {
                                    do {
                                        if (e == null && !list.isEmpty()) {

                                            // Reuses the existing "drivers" section and empties
                                            // it, so a refresh replaces the rows instead of
                                            // appending to them.
                                            TableMap.TableSection connectionsSection = adapter.tableMap.addSectionUnique("drivers", "Drivers in your community", 0);
                                            connectionsSection.clear();

                                            for (final ParseObject driver : list) {
                                                // Each row's selected state is restored from
                                                // selectedDrivers, and every driver row is followed
                                                // by a separator.
                                                connectionsSection.addCellWithId("driver")
                                                        .setTypeId(R.id.suggested_driver_cell)
                                                        .setData(new SuggestedDriverCell.DataBuilder()
                                                                .setDriver(driver)
                                                                .setSelected(Utils.containsParseObject(selectedDrivers, driver))
                                                        );
                                                connectionsSection.addSeparator(R.layout.cell_section_separator_small);
                                            }


                                            adapter.notifyDataSetChanged();

                                            hideProgressDialog();
                                            break;
                                        }
                                        // Reached on a fetch error or an empty fetched list.
                                        showEmpty();
                                    } while (false);
                                }
                            });
                            // Skips showEmpty; the list is filled later, when the nested fetch
                            // completes.
                            break;
                        }
                    }
                    showEmpty();
                } while(false);

                // Runs on every path, including just after the nested fetch has been started.
                hideProgressDialog();
            }
        });
    }

    /**
     * Removes every section, leaving a blank list with no placeholder row.
     */
    void showEmpty() {
        adapter.tableMap.sections.clear();
        adapter.notifyDataSetChanged();
    }
}
