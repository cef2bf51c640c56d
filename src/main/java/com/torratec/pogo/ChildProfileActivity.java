/*
 * Shows a child's profile: a photo header, special instructions and a row of parent connections.
 * The child comes from the application cache in onCreate, and each onResume fetches it if needed
 * and then runs doSetup to rebuild the table. The table is a RecyclerAdapter whose TableMap holds
 * named sections. Sections are placed by the SectionOrder ordinals, and the header view is wrapped
 * as a custom view cell. The edit button appears only when the child belongs to the current user.
 */
package com.torratec.pogo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.torratec.pogo.Controls.ClickableViewHolder;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.TableMap;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.TableCells.ConnectionCollectionCell;
import com.torratec.pogo.views.TableCells.CustomViewCell;
import com.torratec.pogo.views.TableCells.TextCell;

import java.util.List;

public class ChildProfileActivity extends BaseActivity implements ClickableViewHolder.OnItemClickListener {
    NavigationBar navBar;
    RecyclerAdapter adapter;
    /**
     * Null when the intent has no extras. In that case fetchDataAndState does nothing and the
     * screen keeps only the header placeholder.
     */
    ParseObject child;
    boolean isMine;
    /**
     * Read by the call and message buttons' click handlers. Both buttons start hidden.
     */
    String phone;

    View header, btnConnect, btnCall, btnSendMessage;

    /**
     * The ordinals give the sort positions of the sections: special instructions first, then
     * parents.
     */
    enum SectionOrder {
        SpecialInstructions,
        Parents
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child_profile);

        //handle extras
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            child = MyApplication.getCachedParseObject(bundle.getString("cacheId"));
        }

        //setup adapter, recycler view and click listener
        adapter = new RecyclerAdapter(this);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new FixedLinearLayoutManager(this));
        adapter.setOnItemClickListener(this);

        //setup navigation bar
        navBar = (NavigationBar) findViewById(R.id.navBar);
        navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChildProfileActivity.this.finish();
            }
        });
        navBar.btnRight.setVisibility(View.INVISIBLE);
        navBar.lblTitle.setText("Child Profile");


        //setup header
        header = findViewById(R.id.headerContainer);

        btnConnect = findViewById(R.id.btnConnect);
        ((TextView) btnConnect.findViewById(R.id.lblText)).setText("Add as Contact");
        btnConnect.findViewById(R.id.imgIcon).setBackgroundResource(R.drawable.add_contact);
        btnConnect.setVisibility(View.GONE);

        btnCall = findViewById(R.id.btnCall);
        ((TextView) btnCall.findViewById(R.id.lblText)).setText("Call Phone");
        btnCall.findViewById(R.id.imgIcon).setBackgroundResource(R.drawable.call);
        btnCall.setVisibility(View.GONE);
        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.callPhone(ChildProfileActivity.this, phone);
            }
        });

        btnSendMessage = findViewById(R.id.btnSendMessage);
        ((TextView) btnSendMessage.findViewById(R.id.lblText)).setText("Send Message");
        btnSendMessage.findViewById(R.id.imgIcon).setBackgroundResource(R.drawable.message);
        btnSendMessage.setVisibility(View.GONE);
        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.sendMessage(ChildProfileActivity.this, phone, null);
            }
        });

        // The header view is placed in the table as its own section, so it scrolls with the other
        // cells.
        adapter.tableMap.addSection("header").addCellWithId("header").setTypeId(R.id.custom_view_cell)
                .setData(new CustomViewCell.DataBuilder().setView(header));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (child != null) {
            // Stores the current child under a new cache key in the saved state.
            outState.putString("cacheId", MyApplication.cacheParseObject(child));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        Utils.trackPageView(this, "Child Profile");
        super.onResume();

        // Runs on every resume, so the profile is rebuilt after the user returns from editing the
        // child.
        fetchDataAndState();
    }

    void fetchDataAndState() {
        if (child != null) {
            showProgressDialog();
            // When the fetch succeeds, the fetched object replaces the field and the table is
            // rebuilt. The progress dialog is hidden whether or not there was an error.
            child.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (!Utils.handleParseError(ChildProfileActivity.this, e)) {
                        child = object;
                        doSetup();
                    }
                    hideProgressDialog();
                }
            });
        }
    }

    void doSetup() {
        showProgressDialog();

        final List<ParseObject> parents = child.getList("parents");
        // The edit button is shown and wired only for the current user's own child; otherwise it
        // stays hidden.
        isMine = Utils.isChildMine(child);
        if (isMine) {
            navBar.btnRight.setIcon(R.drawable.edit);
            navBar.btnRight.setVisibility(View.VISIBLE);
            navBar.btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChildProfileActivity.this, AddEditChildActivity.class);
                    intent.putExtra("cacheId", MyApplication.cacheParseObject(child));
                    startActivity(intent);
                }
            });
        } else {
            navBar.btnRight.setVisibility(View.INVISIBLE);
        }

        //setup header
        ParseCircleImageView imgPhoto = (ParseCircleImageView) header.findViewById(R.id.imgPhoto);
        imgPhoto.setDefaultResourceId(R.drawable.giraffe_kidsavatar);
        imgPhoto.setParseFile(child.getParseFile("picture"));

        ((TextView) header.findViewById(R.id.lblName)).setText(Utils.fullName(child));
        ((TextView) header.findViewById(R.id.lblDetails)).setText(
                Utils.gradeStringFromDate(child.getDate("dob")));

        //setup other cells
        String instructions = Utils.specialInstructions(child);
        // Each section is removed before it is added again, so repeated resumes replace it instead
        // of stacking duplicates.
        adapter.tableMap.removeSection("specialInstructions");
        TableMap.TableSection specialInstructionsSection = adapter.tableMap.addSection("specialInstructions", "Special Instructions", SectionOrder.SpecialInstructions.ordinal())
                .setHeaderType(R.id.section_header_white);
        specialInstructionsSection.addCellWithId("instructions")
                .setTypeId(R.id.text_cell).setData(
                        new TextCell.DataBuilder().setMessage(TextUtils.isEmpty(instructions) ? "None" : Utils.specialInstructions(child))
                                .setMessageColor(ContextCompat.getColor(this, TextUtils.isEmpty(instructions) ? R.color.colorGray : R.color.colorRed)));
        specialInstructionsSection.addSeparator(R.layout.view_separator);

        adapter.notifyDataSetChanged();

        //load parents
        showProgressDialog();
        // The parents are loaded before the connection cell is built, so the cell gets fetched
        // objects.
        ParseObject.fetchAllIfNeededInBackground(parents, new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On error the old parents section, if any, stays as it was and only the dialog is
                // hidden.
                if (Utils.handleParseError(ChildProfileActivity.this, e)) {
                    hideProgressDialog();
                    return;
                }
                adapter.tableMap.removeSection("parents");
                TableMap.TableSection parentsSection = adapter.tableMap.addSection("parents", null, SectionOrder.Parents.ordinal());
                parentsSection.addCellWithId("parents").setTypeId(R.id.connection_scroll_cell)
                        .setData(new ConnectionCollectionCell.DataBuilder().showMoreButton(false, null).setObjects(objects).setTitle("Parents")
                                .titleAlignment(2));
                parentsSection.addSeparator(R.layout.view_separator);

                adapter.notifyDataSetChanged();
                hideProgressDialog();
            }
        });

        // This runs as soon as the parents fetch has started, not after it finishes. The callback
        // hides the dialog it showed on its own.
        hideProgressDialog();
    }

    @Override
    public void onItemClicked(int tag, ClickableViewHolder holder) {

    }
}
