/*
 * Runs a step-by-step wizard that collects a carpool route post and saves it as a Parse object.
 * The first page picks one of three route types. setRouteType then rebuilds the shared page list
 * so that start, end, a type-specific set of days, time, seats and description pages, and a
 * preview follow it. Each page's onEnter sets the shared action button's enabled state from the
 * data that page needs, and text watchers, a selection listener and a local broadcast receiver for
 * picked locations keep that state current while the user edits. The preview page builds a title
 * from two asynchronous neighborhood lookups, shows the route that getRoute builds, and turns the
 * action button into the save step, which finishes the activity once the save succeeds.
 */
package com.torratec.pogo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.PagerActivity;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.Utils.AttributedString;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.LocationPickerDialog;
import com.torratec.pogo.views.Dialogs.TimePickerDialog;
import com.torratec.pogo.views.TableCells.RoutePostCell;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CreateRoutePostActivity extends PagerActivity {
    static final String[] dayNames = new String[]{"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /**
     * Route kind chosen on the first page: 0 from the share button, 1 from drive, 2 from ride. It
     * selects both the page sequence in setRouteType and which days data getRoute writes.
     */
    int routeType;
    Utils.Location pickup;
    Utils.Location dropoff;
    Date time;
    /**
     * One toggle per weekday, added Monday through Sunday in onCreate, so index 0 is Monday and
     * index 6 is Sunday. The commitment page and the saved-state keys day0 to day6 rely on that
     * order.
     */
    SelectionGroup daysSelectionGroup = new SelectionGroup(true, true);
    /**
     * Per-day commitment choice for share routes, keyed by Utils.dayKeys. initCommitment gives
     * each group its Ride, Drive and Flexible toggles in that order, so indices 0, 1 and 2 name
     * them.
     */
    HashMap<String, SelectionGroup> commitmentSelection = new HashMap<String, SelectionGroup>() {{
        put(Utils.dayKeys[0], new SelectionGroup(false, false));
        put(Utils.dayKeys[1], new SelectionGroup(false, false));
        put(Utils.dayKeys[2], new SelectionGroup(false, false));
        put(Utils.dayKeys[3], new SelectionGroup(false, false));
        put(Utils.dayKeys[4], new SelectionGroup(false, false));
        put(Utils.dayKeys[5], new SelectionGroup(false, false));
        put(Utils.dayKeys[6], new SelectionGroup(false, false));
    }};
    int _seats;
    /**
     * When true the time page asks when to leave, otherwise when to arrive. Tapping the clickable
     * word in the time page title flips it.
     */
    boolean isPickup = false;
    /**
     * Filled by the two neighborhood lookups in getRouteTitle. Each callback checks the other
     * field to know when both results have arrived.
     */
    String pickupNeighborhood;
    String dropoffNeighborhood;
    /**
     * Set from the lookup result just before the preview is drawn, and read by getRoute as the
     * post title.
     */
    String routeTitle;

    NavigationBar navBar;
    TextView btnAction;

    /**
     * Each PageData pairs a view with enter and exit callbacks. Several pages share one layout
     * (days, seats, description) and differ only in title, hint or what enables the action button.
     */
    Utils.PageData pageType;
    Utils.PageData pageStart;
    Utils.PageData pageEnd;
    Utils.PageData pageCommitment;
    Utils.PageData pageRideDays;
    Utils.PageData pageDriveDays;
    Utils.PageData pageShareDays;
    Utils.PageData pageSeatsRide;
    Utils.PageData pageSeatsDrive;
    Utils.PageData pageTime;
    Utils.PageData pageDescriptionShare;
    Utils.PageData pageDescriptionDrive;
    Utils.PageData pageDescriptionRide;
    Utils.PageData pagePreview;

    TextView btnStartLocation;
    TextView btnEndLocation;
    TextView btnTime;
    TextView lblPickup;
    EditText inputSeats;
    EditText inputDescription;

    RoutePostCell previewCell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below. super.onCreate is deferred to the
        // end, after the page list and any saved state are in place.
        setContentView(R.layout.activity_create_route_post);

        navBar = (NavigationBar) findViewById(R.id.navBar);
        btnAction = (TextView) findViewById(R.id.btnAction);
        // Default Next handler. gotoItem reinstalls it on every page except the first, and the
        // preview page replaces it.
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // Only the type page is added here. The rest of the list is built by setRouteType once a
        // type is picked or restored.
        pageType = new Utils.PageData(findViewById(R.id.pageRouteType), new Utils.PageDelegate() {
            @Override
            public void onEnter() { }
            @Override
            public void onExit() { }
        });
        // Each type button sets the route type, which rebuilds the page list, and then moves
        // straight on. This is why the type page has no action button.
        pageType.view.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRouteType(0);
                next();
            }
        });
        pageType.view.findViewById(R.id.btnDrive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRouteType(1);
                next();
            }
        });
        pageType.view.findViewById(R.id.btnRide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRouteType(2);
                next();
            }
        });
        pages.add(pageType);

        View routeStartView = findViewById(R.id.pageRouteStart);
        TextView lblStart = (TextView) routeStartView.findViewById(R.id.lblTitle);
        lblStart.setText(new AttributedString().append("Where does your route ").appendBold("start").append("?"));
        btnStartLocation = (TextView) routeStartView.findViewById(R.id.btnLocation);
        btnStartLocation.setHint("Choose start location");
        btnStartLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag given to the picker ("pickup" here, "dropoff" for the end page) is the
                // same string locationReceiver compares with the broadcast's user data key to
                // decide which field to fill.
                LocationPickerDialog dlg = new LocationPickerDialog();
                dlg.setTitle("Pick up address");
                dlg.setLocationTag("pickup");
                dlg.show(getSupportFragmentManager(), "");
            }
        });
        pageStart = new Utils.PageData(routeStartView, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                // Re-applying the current pickup refreshes the button text. Next stays disabled
                // until a start location exists.
                setPickup(pickup);
                btnAction.setEnabled(pickup != null);
            }
            @Override
            public void onExit() { }
        });

        View routeEndView = findViewById(R.id.pageRouteEnd);
        TextView lblEnd = (TextView) routeEndView.findViewById(R.id.lblTitle);
        lblEnd.setText(new AttributedString().append("Where does your route ").appendBold("end").append("?"));
        btnEndLocation = (TextView) routeEndView.findViewById(R.id.btnLocation);
        btnEndLocation.setHint("Choose end location");
        btnEndLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationPickerDialog dlg = new LocationPickerDialog();
                dlg.setTitle("Drop off address");
                dlg.setLocationTag("dropoff");
                dlg.show(getSupportFragmentManager(), "");
            }
        });
        pageEnd = new Utils.PageData(routeEndView, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                // Same pattern as the start page: show the current dropoff and allow Next only
                // once one is set.
                setDropoff(dropoff);
                btnAction.setEnabled(dropoff != null);
            }
            @Override
            public void onExit() { }
        });

        View pageRouteDays = findViewById(R.id.pageRouteDays);
        View daysSelector = pageRouteDays.findViewById(R.id.daysSelector);
        daysSelectionGroup.add((ToggleButton)daysSelector.findViewById(R.id.btnMon));
        daysSelectionGroup.add((ToggleButton)daysSelector.findViewById(R.id.btnTue));
        daysSelectionGroup.add((ToggleButton)daysSelector.findViewById(R.id.btnWed));
        daysSelectionGroup.add((ToggleButton)daysSelector.findViewById(R.id.btnThu));
        daysSelectionGroup.add((ToggleButton)daysSelector.findViewById(R.id.btnFri));
        daysSelectionGroup.add((ToggleButton)daysSelector.findViewById(R.id.btnSat));
        daysSelectionGroup.add((ToggleButton)daysSelector.findViewById(R.id.btnSun));
        // adjustAlpha is turned off on every day toggle. initCommitment does the same for the
        // commitment toggles.
        for (ToggleButton tb : daysSelectionGroup.getAll()) {
            tb.adjustAlpha = false;
        }
        // Fires on any change in the days group, so Next is enabled only while at least one day is
        // selected.
        daysSelectionGroup.setOnSelectionListener(new SelectionGroup.SelectionChangedListener() {
            @Override
            public void onSelection(SelectionGroup sender) {
                btnAction.setEnabled(!sender.getAllSelected().isEmpty());
            }
        });
        // The three days pages share one layout and one selection group, so picked days carry over
        // if the user goes back and switches route type. Only the title differs.
        pageShareDays = new Utils.PageData(pageRouteDays, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setEnabled(!daysSelectionGroup.getAllSelected().isEmpty());
                ((TextView)(pageShareDays.view.findViewById(R.id.lblTitle))).setText("Which days do you go there?");
            }

            @Override
            public void onExit() {

            }
        });
        pageDriveDays = new Utils.PageData(pageRouteDays, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setEnabled(!daysSelectionGroup.getAllSelected().isEmpty());
                ((TextView)(pageDriveDays.view.findViewById(R.id.lblTitle))).setText("Which days do you drive this route?");
            }

            @Override
            public void onExit() { }
        });
        pageRideDays = new Utils.PageData(pageRouteDays, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setEnabled(!daysSelectionGroup.getAllSelected().isEmpty());
                ((TextView)(pageRideDays.view.findViewById(R.id.lblTitle))).setText("Which days do you need a driver?");
            }

            @Override
            public void onExit() { }
        });

        View pageCommitmentView = findViewById(R.id.pageRouteCommitment);
        initCommitment(pageCommitmentView.findViewById(R.id.monContainer), "Monday");
        initCommitment(pageCommitmentView.findViewById(R.id.tueContainer), "Tuesday");
        initCommitment(pageCommitmentView.findViewById(R.id.wedContainer), "Wednesday");
        initCommitment(pageCommitmentView.findViewById(R.id.thuContainer), "Thursday");
        initCommitment(pageCommitmentView.findViewById(R.id.friContainer), "Friday");
        initCommitment(pageCommitmentView.findViewById(R.id.satContainer), "Saturday");
        initCommitment(pageCommitmentView.findViewById(R.id.sunContainer), "Sunday");
        // Shown only in the share flow, between the days page and the description page.
        pageCommitment = new Utils.PageData(findViewById(R.id.pageRouteCommitment), new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                // Always enabled because initCommitment preselects Flexible for every day, so each
                // visible day already has a choice.
                btnAction.setEnabled(true);
                // Shows one commitment row per selected day by matching indices 0 to 6 of the days
                // group to the Monday to Sunday containers. Rows for unselected days are hidden
                // but keep their choice.
                List<ToggleButton> days = daysSelectionGroup.getAll();
                pageCommitment.view.findViewById(R.id.monContainer).setVisibility(days.get(0).isSelected() ? View.VISIBLE : View.GONE);
                pageCommitment.view.findViewById(R.id.tueContainer).setVisibility(days.get(1).isSelected() ? View.VISIBLE : View.GONE);
                pageCommitment.view.findViewById(R.id.wedContainer).setVisibility(days.get(2).isSelected() ? View.VISIBLE : View.GONE);
                pageCommitment.view.findViewById(R.id.thuContainer).setVisibility(days.get(3).isSelected() ? View.VISIBLE : View.GONE);
                pageCommitment.view.findViewById(R.id.friContainer).setVisibility(days.get(4).isSelected() ? View.VISIBLE : View.GONE);
                pageCommitment.view.findViewById(R.id.satContainer).setVisibility(days.get(5).isSelected() ? View.VISIBLE : View.GONE);
                pageCommitment.view.findViewById(R.id.sunContainer).setVisibility(days.get(6).isSelected() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onExit() {

            }
        });

        View pageRouteSeatsView = findViewById(R.id.pageRouteSeats);
        inputSeats = (EditText) pageRouteSeatsView.findViewById(R.id.inputSeats);
        // Both seats pages use the same field. The watcher is attached on enter and removed on
        // exit so repeated visits do not stack listeners on it.
        pageSeatsDrive = new Utils.PageData(pageRouteSeatsView, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                ((TextView)pageSeatsRide.view.findViewById(R.id.lblTitle)).setText("How many riders can you take?");
                inputSeats.addTextChangedListener(seatsTextWatcher);
                // getSeats returns 0 only for text that does not parse as an int. An empty field
                // therefore still allows Next, using its default of 1.
                btnAction.setEnabled(getSeats() != 0);
            }

            @Override
            public void onExit() {
                inputSeats.removeTextChangedListener(seatsTextWatcher);
            }
        });
        pageSeatsRide = new Utils.PageData(findViewById(R.id.pageRouteSeats), new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                ((TextView)pageSeatsRide.view.findViewById(R.id.lblTitle)).setText("How many kids need a ride?");
                inputSeats.addTextChangedListener(seatsTextWatcher);
                btnAction.setEnabled(getSeats() != 0);
            }

            @Override
            public void onExit() {
                inputSeats.removeTextChangedListener(seatsTextWatcher);
                // Hides the keyboard opened for the seats field before the next page appears.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pageSeatsRide.view.getWindowToken(), 0);
            }
        });

        View pageDescriptionView = findViewById(R.id.pageRouteDescription);
        inputDescription = (EditText)pageDescriptionView.findViewById(R.id.inputDescription);
        // The three description pages share one text field and differ only in the example hint.
        // Next requires non-empty text, which the watcher re-checks on each edit.
        pageDescriptionShare = new Utils.PageData(findViewById(R.id.pageRouteDescription), new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setEnabled(inputDescription.getText().length() != 0);
                inputDescription.addTextChangedListener(descriptionTextWatcher);
                inputDescription.setHint("e.g. Our family is two working parents, a daughter at Wallingford Middle School who plays Seattle Premier Lacrosse and son at Fremont Elementary who does aikido at Green Lake Martial Arts. Would love to share rides to/from any of these places!");
            }

            @Override
            public void onExit() {
                inputDescription.removeTextChangedListener(descriptionTextWatcher);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pageDescriptionShare.view.getWindowToken(), 0);
            }
        });
        pageDescriptionDrive = new Utils.PageData(findViewById(R.id.pageRouteDescription), new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setEnabled(inputDescription.getText().length() != 0);
                inputDescription.addTextChangedListener(descriptionTextWatcher);
                inputDescription.setHint("e.g. I work out of my house and spend a lot of time driving my two kids to and from school (Wallingford MS and Fremont Elementary) and after-school activities (Seattle Premier Lacrosse and GreenLake Martial Arts). Always have extra seats in the minivan and would be happy to take kids who live nearby.");
            }

            @Override
            public void onExit() {
                inputDescription.removeTextChangedListener(descriptionTextWatcher);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pageDescriptionDrive.view.getWindowToken(), 0);
            }
        });
        pageDescriptionRide = new Utils.PageData(pageDescriptionView, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                btnAction.setEnabled(inputDescription.getText().length() != 0);
                inputDescription.addTextChangedListener(descriptionTextWatcher);
                inputDescription.setHint("e.g. Single dad with two kids in need of help with rides, especially home from school (Wallingford Middle School and Fremont Elementary) and getting to after-school activities (Seattle Premier Lacrosse and Green Lake Martial Arts). Happy to reimburse for gas but unable to do much driving.");
            }

            @Override
            public void onExit() {
                inputDescription.removeTextChangedListener(descriptionTextWatcher);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pageDescriptionRide.view.getWindowToken(), 0);
            }
        });

        View pageRouteTime = findViewById(R.id.pageRouteTime);
        btnTime = (TextView)pageRouteTime.findViewById(R.id.btnTime);
        btnTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled while the picker is open so a second tap cannot open another dialog.
                // onDismiss re-enables it.
                v.setEnabled(false);
                TimePickerDialog dlg = new TimePickerDialog();
                dlg.setTime(time);
                dlg.setShowOptions(false);
                dlg.setListener(new FullscreenDialog.DialogListener() {
                    @Override
                    public void onDismiss(DialogFragment sender) {
                        v.setEnabled(true);
                        // Reads the picker's time on every dismissal. setTime falls back to the
                        // current time if that value is null.
                        setTime(((TimePickerDialog)sender).getTime());
                    }
                });
                dlg.show(getSupportFragmentManager(), "timePicker");
            }
        });
        lblPickup = (TextView)pageRouteTime.findViewById(R.id.lblTitle);
        pageTime = new Utils.PageData(pageRouteTime, new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                // On a first visit time is still null, so setTime stores and shows the current
                // time.
                setTime(time);
                // Rebuilds the leave/arrive title from the current flag.
                setIsPickup(isPickup);
            }

            @Override
            public void onExit() {

            }
        });

        // Last page for every route type. It previews the post and turns the action button into
        // the save action.
        pagePreview = new Utils.PageData(findViewById(R.id.pagePreview), new Utils.PageDelegate() {
            @Override
            public void onEnter() {
                // Hidden until the asynchronous title lookup completes, so the preview is drawn
                // only once a title is known.
                pagePreview.view.findViewById(R.id.postPreview).setVisibility(View.INVISIBLE);
                getRouteTitle(new Utils.CompletionHandler<String>() {
                    @Override
                    public void onComplete(String result, Object error) {
                        routeTitle = result;
                        pagePreview.view.findViewById(R.id.postPreview).setVisibility(View.VISIBLE);
                        // The cell is created on the first completed lookup and reused on later
                        // visits to this page.
                        if (previewCell == null) {
                            previewCell = new RoutePostCell(pagePreview.view.findViewById(R.id.postPreview));
                        }
                        ParseObject route = getRoute();
                        // The driver is set only on this preview copy so the cell can show the
                        // current user. The object saved below is built again by getRoute at tap
                        // time.
                        route.put("driver", ParseUser.getCurrentUser());
                        previewCell.populateWithData(route, LayoutInflater.from(CreateRoutePostActivity.this));
                        previewCell.itemView.findViewById(R.id.imgUser).setClickable(false);
                        btnAction.setVisibility(View.VISIBLE);
                        btnAction.setText("Post my route");
                        // Replaces the Next handler for this page. gotoItem puts the Next handler
                        // back when moving to any other page.
                        btnAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showProgressDialog();
                                // Kept in the route field and saved in the background. The
                                // progress dialog stays up until the callback hides it.
                                CreateRoutePostActivity.this.route = getRoute();
                                CreateRoutePostActivity.this.route.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        hideProgressDialog();
                                        // When handleParseError returns false the activity closes.
                                        // Otherwise finish is not called and the user stays on the
                                        // preview.
                                        if (!Utils.handleParseError(CreateRoutePostActivity.this, e)) {
                                            finish();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
                // The right button offers Discard, which goes through the same confirmation as the
                // close button.
                navBar.btnRight.setVisibility(View.VISIBLE);
                navBar.btnRight.setText("Discard");
                navBar.btnRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkFinish();
                    }
                });
            }

            @Override
            public void onExit() {
                // The cell may still be null if the user left before the title lookup finished.
                if (previewCell != null) {
                    previewCell.onRecycled();
                }
            }
        });

        // restore state
        if (savedInstanceState != null) {
            // The type is restored first because it rebuilds the page list. The pager is not yet
            // set up here, so setRouteType skips the adapter update.
            setRouteType(savedInstanceState.getInt("routeType"));
            setPickup(Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable("pickup")));
            setDropoff(Utils.Location.deserialize((HashMap) savedInstanceState.getSerializable("dropoff")));
            // Days come back by index in the order the toggles were added, matching the keys day0
            // to day6 written in onSaveInstanceState.
            int index = 0;
            for (ToggleButton tb : daysSelectionGroup.getAll()) {
                tb.setSelected(savedInstanceState.getBoolean("day" + index));
                index++;
            }
            index = 0;
            // Commitment choices are read back in the map's value order, the same order used when
            // saving them as commit0 to commit6.
            for (SelectionGroup sg : commitmentSelection.values()) {
                sg.setElementSelected(savedInstanceState.getInt("commit" + index), true);
                index++;
            }
            // Falls back to the current time when no time was saved.
            time = new Date(savedInstanceState.getLong("time", new Date().getTime()));
            inputSeats.setText(savedInstanceState.getString("seats"));
            inputDescription.setText(savedInstanceState.getString("description"));
            isPickup = savedInstanceState.getBoolean("isPickup");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys written here must match the ones read in onCreate. pickup, dropoff and time are
        // written only when set.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("routeType", routeType);
        if (pickup != null) savedInstanceState.putSerializable("pickup", Utils.Location.serialize(pickup));
        if (dropoff != null) savedInstanceState.putSerializable("dropoff", Utils.Location.serialize(dropoff));
        int index = 0;
        for (ToggleButton tb : daysSelectionGroup.getAll()) {
            savedInstanceState.putBoolean("day" + index, tb.isSelected());
            index++;
        }
        index = 0;
        for (SelectionGroup sg : commitmentSelection.values()) {
            // Stores each day group's chosen index: 0 for Ride, 1 for Drive, 2 for Flexible.
            savedInstanceState.putInt("commit" + index, sg.getFirstSelectedIndex());
            index++;
        }
        if (time != null) savedInstanceState.putLong("time", time.getTime());
        savedInstanceState.putString("seats", inputSeats.getText().toString());
        savedInstanceState.putString("description", inputDescription.getText().toString());
        savedInstanceState.putBoolean("isPickup", isPickup);
    }

    /**
     * Sets up the navigation bar and action button for the target page before the base class moves
     * to it.
     */
    @Override
    public void gotoItem(int index) {
        // The type page has no action button, since choosing a type advances by itself. Its left
        // button closes the whole wizard after confirmation.
        if (index == 0) {
            btnAction.setVisibility(View.GONE);

            navBar.btnRight.setVisibility(View.INVISIBLE);
            navBar.btnLeft.setVisibility(View.VISIBLE);
            navBar.btnLeft.setIcon(R.drawable.close);
            navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkFinish();
                }
            });
        } else {
            navBar.btnRight.setVisibility(View.INVISIBLE);
            navBar.btnLeft.setVisibility(View.VISIBLE);
            navBar.btnLeft.setIcon(R.drawable.back);
            navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    back();
                }
            });
            // Resetting the text and listener here undoes the preview's Post my route setup when
            // the user goes back from it.
            btnAction.setText("Next");
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    next();
                }
            });
        }
        super.gotoItem(index);
    }

    /**
     * Example: type 1 gives type, start, end, drive days, time, drive seats, drive description and
     * preview, which is eight pages. Type 0 gives six pages, with no time or seats page. Any other
     * value leaves only type, start, end and preview.
     */
    void setRouteType(int type) {
        routeType = type;

        pages.clear();
        pages.add(pageType);
        pages.add(pageStart);
        pages.add(pageEnd);
        if (routeType == 0) {
            pages.add(pageShareDays);
            pages.add(pageCommitment);
            pages.add(pageDescriptionShare);
        } else if (routeType == 1) {
            pages.add(pageDriveDays);
            pages.add(pageTime);
            pages.add(pageSeatsDrive);
            pages.add(pageDescriptionDrive);
        } else if (routeType == 2) {
            pages.add(pageRideDays);
            pages.add(pageTime);
            pages.add(pageSeatsRide);
            pages.add(pageDescriptionRide);
        }
        pages.add(pagePreview);

        // The adapter is notified only once the pager exists, which is not yet the case during the
        // restore in onCreate.
        if (pager != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Fills the start or end location from picker broadcasts. The user data key names which field
     * the location is for, and locations that fail to deserialize are ignored.
     */
    BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("location")) {
                    Utils.Location loc = Utils.Location.deserialize((HashMap)bundle.getSerializable("location"));
                    if (loc != null) {
                        if ("pickup".equals(bundle.getString("broadcast_user_data_key"))) {
                            setPickup(loc);
                            btnAction.setEnabled(loc != null);
                        } else if ("dropoff".equals(bundle.getString("broadcast_user_data_key"))) {
                            setDropoff(loc);
                            btnAction.setEnabled(loc != null);
                        }
                    }
                }
            }
        }
    };

    /**
     * Active only while a seats page is shown, and keeps Next in step with getSeats after each
     * edit.
     */
    TextWatcher seatsTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            btnAction.setEnabled(getSeats() != 0);
        }
    };

    /**
     * Active only while a description page is shown. Any non-empty text enables Next.
     */
    TextWatcher descriptionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            btnAction.setEnabled(s.length() != 0);
        }
    };

    void setPickup(Utils.Location loc) {
        pickup = loc;
        // A null location clears the text, so the button's hint shows again.
        btnStartLocation.setText(pickup != null ? pickup.address : "");
    }
    void setDropoff(Utils.Location loc) {
        dropoff = loc;
        btnEndLocation.setText(dropoff != null ? dropoff.address : "");
    }
    void setTime(Date t) {
        // A null time becomes the current moment, so both the label and getRoute get a value.
        if (t == null) t = new Date();
        this.time = t;
        btnTime.setText(Utils.friendlyTime(time));
    }
    /**
     * Each tap on the clickable word calls this method again with the flag flipped, and the whole
     * title text is replaced.
     */
    void setIsPickup(boolean ispickup) {
        isPickup = ispickup;
        AttributedString at = new AttributedString();
        at.append("What time do you need to ");
        at.appendClickable(isPickup ? "leave" : "arrive", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsPickup(!isPickup);
            }
        });
        at.append("?");
        // The link movement method lets the clickable span in the label receive taps.
        lblPickup.setMovementMethod(LinkMovementMethod.getInstance());
        lblPickup.setText(at);
    }

    /**
     * dayName must be a key of Utils.dayKeyMap that maps to a key of commitmentSelection.
     * Otherwise sg is null and the first add throws.
     */
    void initCommitment(View layout, String dayName) {
        SelectionGroup sg = commitmentSelection.get(Utils.dayKeyMap.get(dayName));
        sg.add((ToggleButton) layout.findViewById(R.id.commitmentSelector).findViewById(R.id.btnRide));
        sg.add((ToggleButton) layout.findViewById(R.id.commitmentSelector).findViewById(R.id.btnDrive));
        sg.add((ToggleButton) layout.findViewById(R.id.commitmentSelector).findViewById(R.id.btnFlexible));
        for (ToggleButton tb : sg.getAll()) {
            tb.adjustAlpha = false;
        }
        // Flexible, at index 2, is preselected so every day starts with a choice.
        sg.setElementSelected(2, true);

        ((TextView)layout.findViewById(R.id.lblTitle)).setText(dayName);
    }

    /**
     * Examples: empty text gives 1, "3" gives 3, and "abc" or a number beyond int range gives 0.
     * Callers treat 0 as invalid and disable Next.
     */
    int getSeats() {
        if (inputSeats.getText().toString().isEmpty()) return 1;

        try {
            return Integer.parseInt(inputSeats.getText().toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    protected void checkFinish() {
        new AlertDialog.Builder(this)
                .setTitle("Are you sure you want to cancel?")
                .setMessage("All changes will be lost.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The action "got_location" is the filter the location broadcasts must use. Registering
        // here and unregistering in onPause limits delivery to the time the activity is in the
        // foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("got_location"));
    }

    ParseObject route;
    /**
     * Builds a new route object from the current fields on each call. Share routes store the days
     * together with per-day commitments, drive routes store drive days, and any other type stores
     * ride days.
     */
    ParseObject getRoute() {
        Utils.RouteBuilder builder = Utils.RouteBuilder.create(null)
                .setTitle(routeTitle)
                .setType(routeType)
                .setPickup(pickup)
                .setDropoff(dropoff)
                .setTime(time)
                .setSeats(getSeats())
                .setIsPickup(isPickup)
                .setAbout(inputDescription.getText().toString());
        if (routeType == 0) {
            builder.setCommitment(daysSelectionGroup, commitmentSelection);
        } else if (routeType == 1) {
            builder.setDriveDays(daysSelectionGroup);
        } else {
            builder.setRideDays(daysSelectionGroup);
        }
        return builder.get();
    }

    /**
     * Calls handler once with "" if either location is missing. Otherwise it starts both lookups
     * at once, each with its own progress dialog. Whichever finishes second sees the other's value
     * and completes with a title such as "North to South". An error from either lookup is passed
     * on with a null result.
     */
    void getRouteTitle(final Utils.CompletionHandler<String> handler) {
        // Cleared first so results from an earlier call cannot be taken as the other half of this
        // one.
        pickupNeighborhood = null;
        dropoffNeighborhood = null;
        if (pickup == null || dropoff == null) {
            handler.onComplete("", null);
            return;
        }

        showProgressDialog();
        // Uses the placeID stored on each location's place object.
        Utils.neighborhoodFromPlaceId(this, pickup.place.getString("placeID"), new Utils.CompletionHandler<String>() {
            @Override
            public void onComplete(String result, Object error) {
                hideProgressDialog();
                if (error != null) {
                    handler.onComplete(null, error);
                    return;
                }
                pickupNeighborhood = result;
                // Completes only if the dropoff lookup has already finished. Otherwise the dropoff
                // callback completes the handler.
                if (dropoffNeighborhood != null) {
                    handler.onComplete(pickupNeighborhood + " to " + dropoffNeighborhood, null);
                }
            }
        });
        showProgressDialog();
        Utils.neighborhoodFromPlaceId(this, dropoff.place.getString("placeID"), new Utils.CompletionHandler<String>() {
            @Override
            public void onComplete(String result, Object error) {
                hideProgressDialog();
                if (error != null) {
                    handler.onComplete(null, error);
                    return;
                }
                dropoffNeighborhood = result;
                if (pickupNeighborhood != null) {
                    handler.onComplete(pickupNeighborhood + " to " + dropoffNeighborhood, null);
                }
            }
        });
    }
}
