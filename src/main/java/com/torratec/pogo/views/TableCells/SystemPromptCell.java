/*
 * Decides whether each of four setup prompts should appear, and binds a card offering that step
 * with a Later button and an action button. getPromptDataForKey checks a postponement time stored
 * in the "SystemPrompts" preferences, then the current Parse user's data or the calendar
 * permission. It returns a DataBuilder carrying only the key, or null to hide the prompt.
 * populateWithData reads that key back and picks the image, text and action. Both buttons call
 * doLater, which writes a new postponement time to the same preferences and removes the cell
 * through the inherited adapter. Until that time passes, getPromptDataForKey suppresses the
 * prompt.
 */
package com.torratec.pogo.views.TableCells;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torratec.pogo.AddEditChildActivity;
import com.torratec.pogo.AddEditGroupActivity;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.ConnectionImageView;
import com.torratec.pogo.EditProfileActivity;
import com.torratec.pogo.R;
import com.torratec.pogo.Services.CalendarSyncService;
import com.torratec.pogo.Utils.Utils;

import java.util.Date;
import java.util.HashMap;

/**
 * Renders a prompt suggesting a setup step, which the user can act on or postpone.
 */
public class SystemPromptCell extends ClickableViewHolder {
    ConnectionImageView imgConnection;

    TextView lblTitle;
    TextView lblMessage;

    Button btnLater;
    Button btnDoIt;

    /**
     * The prompt keys also serve as preference names in "SystemPrompts", so getPromptDataForKey,
     * populateWithData and doLater must all use the same constant for a given prompt.
     */
    public static final String SYSTEM_PROMPT_HOME_ADDRESS = "SYSTEM_PROMPT_HOME_ADDRESS";
    public static final String SYSTEM_PROMPT_ADD_CHILD = "SYSTEM_PROMPT_ADD_CHILD";
    public static final String SYSTEM_PROMPT_CALENDAR_ACCESS = "SYSTEM_PROMPT_CALENDAR_ACCESS";
    public static final String SYSTEM_PROMPT_CREATE_GROUP = "SYSTEM_PROMPT_CREATE_GROUP";

    /**
     * Inflates the layout without attaching it to parent; the holder has no text or button actions
     * until populateWithData binds a key.
     */
    public static SystemPromptCell Create(LayoutInflater inflater, ViewGroup parent){
        View view = inflater.inflate(R.layout.cell_system_prompt, parent, false);
        return new SystemPromptCell(view);
    }

    /**
     * Returns null when the prompt should not show: while it is postponed, once its condition is
     * already met, or for an unrecognised key. For the address, child and group keys it reads
     * ParseUser.getCurrentUser() with no null check, so a user must be logged in.
     */
    public static DataBuilder getPromptDataForKey(Context context, String key){
        SharedPreferences prefs = context.getSharedPreferences("SystemPrompts", Context.MODE_PRIVATE);

        // prompt was postponed and the postponement hasn't run out yet
        if(prefs.contains(key)){
            // The stored value is an epoch millisecond time written by doLater. For example, a
            // Later tap at time T stores T plus 259,200,000 ms (3 days), and until
            // Utils.isPastDate reports that time as past, null is returned. Once the time has
            // passed, the entry is left in place and the checks below decide.
            Date askDate = new Date(prefs.getLong(key, 0));
            if(!Utils.isPastDate(askDate)){
                return null;
            }
        }

        ParseUser user = ParseUser.getCurrentUser();
        if(key.equals(SYSTEM_PROMPT_HOME_ADDRESS)){
            // Shown only when the user has no homeLocation object and Utils.isEmpty does not
            // report the groups field as empty, which matches the card's message about having
            // joined a group.
            if(user.getParseObject("homeLocation") == null && !Utils.isEmpty(user, "groups")){
                return new DataBuilder()
                        .setKey(key);
            }
            return null;
        }
        if(key.equals(SYSTEM_PROMPT_ADD_CHILD)){
            if(Utils.isEmpty(user, "children")){
                return new DataBuilder()
                        .setKey(key);
            }
            return null;
        }
        if(key.equals(SYSTEM_PROMPT_CALENDAR_ACCESS)){
            // Needs an activity behind context for the check; the prompt shows whenever
            // WRITE_CALENDAR is not granted, however often it was postponed before.
            if(ActivityCompat.checkSelfPermission(Utils.getActivity(context), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
                return new DataBuilder()
                        .setKey(key);
            }
            return null;
        }
        if(key.equals(SYSTEM_PROMPT_CREATE_GROUP)){
            if(Utils.isEmpty(user, "groups")){
                return new DataBuilder()
                        .setKey(key);
            }
            return null;
        }

        return null;
    }

    public SystemPromptCell(View itemView) {
        super(itemView);

        lblTitle = (TextView)  itemView.findViewById(R.id.lblTitle);
        lblMessage = (TextView)  itemView.findViewById(R.id.lblMessage);
        imgConnection = (ConnectionImageView)  itemView.findViewById(R.id.imgConnection);

        btnLater = (Button)  itemView.findViewById(R.id.btnLater);
        btnDoIt = (Button)  itemView.findViewById(R.id.btnDoIt);
    }

    @Override
    public void populateWithData(Object data, LayoutInflater inflater) {
        // data must be a DataBuilder whose key was set, because equals is called on it below; the
        // key is captured as final so the listeners can use it.
        final String key = (String)((DataBuilder)data).get("key");

        btnLater.setText("Later");
        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the postponement so the next getPromptDataForKey call hides this prompt.
                doLater(key);
                adapter.removeCell(SystemPromptCell.this);
            }
        });

        if(key.equals(SYSTEM_PROMPT_HOME_ADDRESS)){
            imgConnection.setImageResource(R.drawable.house);
            lblTitle.setText("Home Address");

            lblMessage.setText("You’ve joined a group, add your home address so you can view members near you.");

            btnDoIt.setText("Show Me!");
            btnDoIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Postponing before leaving keeps the prompt hidden for three days even if the
                    // user backs out of the profile screen without saving an address.
                    doLater(SYSTEM_PROMPT_HOME_ADDRESS);

                    Intent i = new Intent(itemView.getContext(), EditProfileActivity.class);
                    itemView.getContext().startActivity(i);
                }
            });
        }else if(key.equals(SYSTEM_PROMPT_ADD_CHILD)){
            imgConnection.setImageResource(R.drawable.kid2);
            lblTitle.setText("Add Child");

            lblMessage.setText("Add your children so you can start scheduling rides for them.");

            btnDoIt.setText("Show Me!");
            btnDoIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLater(SYSTEM_PROMPT_ADD_CHILD);

                    Intent i = new Intent(itemView.getContext(), AddEditChildActivity.class);
                    itemView.getContext().startActivity(i);

                    adapter.removeCell(SystemPromptCell.this);
                    adapter.refresh();
                }
            });
        }else if(key.equals(SYSTEM_PROMPT_CALENDAR_ACCESS)){
            imgConnection.setImageResource(R.drawable.update);
            lblTitle.setText("Ride Reminders");

            lblMessage.setText("Pogo can add ride reminders to your calendar, would you like to enable reminders?");

            btnDoIt.setText("Enable");
            btnDoIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The card is postponed for seven days and removed before the permission
                    // request, so it is gone whatever the user answers.
                    doLater(SYSTEM_PROMPT_CALENDAR_ACCESS);

                    adapter.removeCell(SystemPromptCell.this);
                    adapter.refresh();

                    Utils.checkRequestPermission(Utils.getActivity(itemView.getContext()),
                            Manifest.permission.WRITE_CALENDAR,
                            "Write to Calendar",
                            "Pogo can sync ride schedules with your calendar with your permission.",
                            new Utils.Completion(){
                                @Override
                                public void onSuccess() {
                                    // Permission granted: CalendarSyncService is started with a
                                    // plain intent carrying no extras.
                                    Intent i = new Intent(itemView.getContext(), CalendarSyncService.class);
                                    itemView.getContext().startService(i);
                                }

                                @Override
                                public void onFailure() {
                                    // Permission refused: a dialog explains the requirement and
                                    // offers the general system settings screen, while Cancel only
                                    // dismisses it.
                                    new AlertDialog.Builder(itemView.getContext())
                                            .setTitle("Can't sync calendar")
                                            .setMessage("You must allow Pogo to access your calendar to sync. You can change permissions in your phones settings.")
                                            .setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    itemView.getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
                                                }
                                            })
                                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .show();

                                    // The Completion base behaviour still runs after the dialog is
                                    // shown.
                                    super.onFailure();
                                }
                            });
                }
            });
        }else if(key.equals(SYSTEM_PROMPT_CREATE_GROUP)){
            imgConnection.setImageResource(R.drawable.riderequest);
            lblTitle.setText("Create Group");

            lblMessage.setText("Do you currently participate in a carpool outside of Pogo? Create a Carpool Group!");

            btnDoIt.setText("Create");
            btnDoIt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doLater(SYSTEM_PROMPT_CREATE_GROUP);

                    Intent i = new Intent(itemView.getContext(), AddEditGroupActivity.class);
                    itemView.getContext().startActivity(i);
                }
            });
        }
    }

    /**
     * Stores the current time plus a number of days chosen per prompt, as epoch milliseconds under
     * the prompt's key: 3 days for address, child and group, and 7 for calendar (604,800,000 ms).
     * An unrecognised key writes nothing but still removes the cell.
     */
    void doLater(String key){
        // Same preferences file that getPromptDataForKey reads; apply updates the in-memory value
        // at once and writes to disk in the background.
        SharedPreferences prefs = itemView.getContext().getSharedPreferences("SystemPrompts", Context.MODE_PRIVATE);

        if(key.equals(SYSTEM_PROMPT_HOME_ADDRESS)){
            prefs.edit()
                    .putLong(key, Utils.dateAddDays(new Date(), 3).getTime())
                    .apply();
        }else if(key.equals(SYSTEM_PROMPT_ADD_CHILD)){
            prefs.edit()
                    .putLong(key, Utils.dateAddDays(new Date(), 3).getTime())
                    .apply();
        }else if(key.equals(SYSTEM_PROMPT_CALENDAR_ACCESS)){
            prefs.edit()
                    .putLong(key, Utils.dateAddDays(new Date(), 7).getTime())
                    .apply();
        }else if(key.equals(SYSTEM_PROMPT_CREATE_GROUP)){
            prefs.edit()
                    .putLong(key, Utils.dateAddDays(new Date(), 3).getTime())
                    .apply();
        }

        adapter.removeCell(this);
    }

    /**
     * A HashMap so it can be passed as the untyped data object to populateWithData, which reads
     * only the "key" entry.
     */
    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder setKey(String key){
            put("key", key);
            return this;
        }
    }
}
