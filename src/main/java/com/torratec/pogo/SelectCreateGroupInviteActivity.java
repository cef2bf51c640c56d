/*
 * Builds a list with a "create" cell shown at once and a section of the user's carpools added when
 * the server query returns. Clicks are routed by cell id. Create hands the invitee to
 * AddEditGroupActivity through the object cache. A group click adds the invitee to that group's
 * invites and saves, or, when there is no invitee, opens GroupInviteActivity for the group. The
 * screen finishes once it hands off, or once the invite is saved.
 */
package com.torratec.pogo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.InviteCell;
import com.torratec.pogo.views.TableCells.MoreCell;

import java.util.List;

/**
 * Opened from a chat to invite the other member (the optional "cacheId" extra) to a carpool: to
 * one of my carpool groups, whose invites gain them, or to a new carpool made in
 * AddEditGroupActivity.
 */
public class SelectCreateGroupInviteActivity extends BaseActivity implements ClickableViewHolder.OnItemClickListener {

    /**
     * This stays null when the extra is absent or its key is not in the cache, and that decides
     * which path a group click takes.
     */
    ParseObject invitee;
    RecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_create_group_invite);

        if (getIntent().getExtras() != null) {
            invitee = MyApplication.getCachedParseObject(getIntent().getExtras().getString("cacheId"));
        }

        NavigationBar navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.lblTitle.setText("Invite to a carpool");
        navBar.btnLeft.setIcon(R.drawable.close_white);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        navBar.btnRight.setVisibility(View.INVISIBLE);

        adapter = new RecyclerAdapter(this);
        adapter.setOnItemClickListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The create cell is added before the query runs, so it is there even if the query fails
        // or finds no groups.
        adapter.tableMap.addSection("create", null, 0)
                .addCellWithId("create").setTypeId(R.id.more_cell)
                .setData(new MoreCell.DataBuilder().setTitle("Create a new carpool"));
        adapter.notifyDataSetChanged();

        loadGroups();
    }

    /**
     * My carpools: type 0 groups that have me as a member.
     */
    void loadGroups() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Group")
                .whereEqualTo("type", 0)
                .whereEqualTo("members", ParseUser.getCurrentUser())
                .include("theme")
                .addAscendingOrder("name");
        // The dialog is hidden in the callback on every outcome, including an error or an empty
        // result.
        showProgressDialog();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> groups, ParseException e) {
                // The groups section is built only when handleParseError does not report an error
                // and at least one group matched. Otherwise the list keeps just the create cell.
                if (!Utils.handleParseError(SelectCreateGroupInviteActivity.this, e) && !groups.isEmpty()) {
                    // Removing the section first keeps a repeated load from adding the groups
                    // twice.
                    adapter.tableMap.removeSection("groups");
                    TableMap.TableSection section = adapter.tableMap.addSection("groups", "Select from your carpools", 1)
                            .setHeaderType(R.id.section_header_white);
                    for (ParseObject group : groups) {
                        section.addCellWithId("group").setTypeId(R.id.invite_cell)
                                .setData(new InviteCell.DataBuilder().setConnection(group).setSelected(false));
                    }
                    adapter.notifyDataSetChanged();
                }
                hideProgressDialog();
            }
        });
    }

    @Override
    public void onItemClicked(int position, ClickableViewHolder holder) {
        TableMap.TableCell cell = adapter.tableMap.getCell(position);
        if (cell.id.equals("create")) {
            Intent intent = new Intent(this, AddEditGroupActivity.class);
            intent.putExtra("onlyCreateCarpool", true);
            // A null invitee yields a null key, so the new-carpool screen then gets no one to
            // invite.
            intent.putExtra("inviteCacheId", MyApplication.cacheParseObject(invitee));
            startActivity(intent);
            // Finishing removes this chooser from the back stack, so backing out of the next
            // screen does not return here.
            finish();
        } else if (cell.id.equals("group")) {
            ParseObject group = (ParseObject) ((InviteCell.DataBuilder) cell.data).getConnection();
            if (invitee == null) {
                // Nobody was handed over, so the group's own invite screen picks whom to invite.
                Intent intent = new Intent(this, GroupInviteActivity.class);
                intent.putExtra("cacheId", MyApplication.cacheParseObject(group));
                startActivity(intent);
                finish();
                return;
            }
            inviteToGroup(group);
        }
    }

    /**
     * Adds the invitee to the group's invites, as AddEditGroupActivity does for a new carpool.
     */
    void inviteToGroup(ParseObject group) {
        // addUnique leaves the array as it is when the invitee is already invited, so a repeated
        // invite saves without a duplicate. The change is made on the local object before the
        // save.
        group.addUnique("invites", invitee);
        showProgressDialog();
        group.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                hideProgressDialog();
                // The toast and finish happen only when the save succeeds. On an error the screen
                // stays open and another group can be chosen.
                if (!Utils.handleParseError(SelectCreateGroupInviteActivity.this, e)) {
                    Toast.makeText(SelectCreateGroupInviteActivity.this, "Invite sent.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        });
    }
}
