/*
 * Creates a new Parse "Group" or edits an existing one, depending on whether a groupId extra is
 * present. onCreate wires the views and the SelectionGroups of ToggleButtons. Each onResume calls
 * fetchDataAndState, which loads the group with its theme and then refills the theme, parent-group
 * and join-code sections; each fetch rebuilds its list from scratch. Every toggle carries its data
 * object in its view tag, and doSave reads those tags back. doSave checks the name, zip and
 * description, turns the zip into a geopoint, writes the fields and saves, with a second save when
 * an invitee must be appended. The shared group field stays null until a load or the first save,
 * and whether it is set decides between create and update.
 */
package com.torratec.pogo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRole;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ConnectionView;
import com.torratec.pogo.Controls.FullscreenDialog;
import com.torratec.pogo.Controls.NavigationBar;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.Utils.Utils;
import com.torratec.pogo.views.Dialogs.SelectContactsDialog;

import java.util.ArrayList;
import java.util.List;

public class AddEditGroupActivity extends BaseActivity {
	NavigationBar navBar;

	EditText inputName;
	EditText inputZip;
	EditText inputTags;
	EditText inputAbout;
	LinearLayout inviteList;
	LinearLayout themeList;
	LinearLayout parentGroupList;
	View parentGroupContainer;
	/**
	 * doSave reads the first selected button's tag from themes, groupType, privacy and
	 * parentGroups, so each of these groups must have a selection before saving.
	 */
	SelectionGroup themes = new SelectionGroup(false, false);
	SelectionGroup groupType = new SelectionGroup(false, false);
	SelectionGroup invitees = new SelectionGroup(true, true);
	SelectionGroup privacy = new SelectionGroup(false, false);
	SelectionGroup parentGroups = new SelectionGroup(false, true);
	View codeToggleContainer;
	View codeContainer;
	Switch switchCode;
	TextView lblCode;
	/**
	 * Object taken from the application cache by the intent's inviteCacheId; when non-null, doSave
	 * appends it to the group's invites after the first successful save.
	 */
	ParseObject invitee;

	/**
	 * Empty or null means create mode, which picks the button text, the title, the code controls'
	 * visibility and whether fetchDataAndState queries the server.
	 */
	String groupId;
	/**
	 * Preselects a parent in fetchParentGroups; on create with no parent toggled, doSave stores it
	 * as the parent.
	 */
	String parentGroupId;
	/**
	 * The loaded or newly created Group; null until the first fetch or save completes.
	 */
	ParseObject group;
	/**
	 * Friends offered as invite candidates, kept so the contacts dialog can re-add the unselected
	 * ones after it closes.
	 */
	Utils.LocalAndPogoContacts suggestedInvites = new Utils.LocalAndPogoContacts();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_edit_group);
		boolean onlyCarpool = false;

		Bundle params = getIntent().getExtras();
		if (params != null) {
			groupId = params.getString("groupId");
			parentGroupId = params.getString("parentGroupId");
			onlyCarpool = params.getBoolean("onlyCreateCarpool");
			invitee = MyApplication.getCachedParseObject(params.getString("inviteCacheId"));

		}

		// Restores the id written by onSaveInstanceState, which also covers a group created on
		// this screen, so a recreated screen edits it instead of creating another.
		if (savedInstanceState != null) {
			groupId = savedInstanceState.getString("groupId", groupId);
		}

		navBar = (NavigationBar) findViewById(R.id.navBar);
		navBar.btnRight.setText(TextUtils.isEmpty(groupId) ? "Create" : "Save");
		navBar.btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
		navBar.btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		navBar.lblTitle.setText(TextUtils.isEmpty(groupId) ? "New Carpool" : "Edit Group");

		inputName = (EditText) findViewById(R.id.inputName);
		// Default name from the user's neighborhood; when editing, the first load replaces it with
		// the stored name.
		if(!TextUtils.isEmpty(ParseUser.getCurrentUser().getString("neighborhood"))){
			inputName.setText("Carpool from " + ParseUser.getCurrentUser().getString("neighborhood"));
		}

		inputZip = (EditText) findViewById(R.id.inputZip);
		// Only a hint: doSave falls back to the user's zip when this field is left empty.
		if(!TextUtils.isEmpty(ParseUser.getCurrentUser().getString("zip"))){
			inputZip.setHint("Zip code: default " + ParseUser.getCurrentUser().getString("zip"));
		}

		inputTags = (EditText) findViewById(R.id.inputTags);
		inputTags.setVisibility(View.GONE);
		inputAbout = (EditText) findViewById(R.id.inputAbout);
		themeList = (LinearLayout) findViewById(R.id.themeList);

		inviteList = (LinearLayout) findViewById(R.id.inviteList);
		parentGroupList = (LinearLayout) findViewById(R.id.parentGroupList);
		parentGroupContainer = findViewById(R.id.parentGroupContainer);
		parentGroupContainer.setVisibility(View.GONE);

		// tag 0 = carpool, tag 1 = public group
		this.groupType.add((ToggleButton) findViewById(R.id.btnCarpool));
		// The Integer tag becomes the group's type in doSave, but only when creating.
		findViewById(R.id.btnCarpool).setTag(0);
		this.groupType.add((ToggleButton) findViewById(R.id.btnPublic));
		findViewById(R.id.btnPublic).setTag(1);
		((ToggleButton) findViewById(R.id.btnPublic)).setSelected(false);

		this.privacy.add((ToggleButton) findViewById(R.id.btnVisible));
		// The Boolean tag becomes the group's visible field.
		findViewById(R.id.btnVisible).setTag(true);
		this.privacy.add((ToggleButton) findViewById(R.id.btnHidden));
		findViewById(R.id.btnHidden).setTag(false);
		((ToggleButton) findViewById(R.id.btnHidden)).setSelected(false);

		codeToggleContainer = findViewById(R.id.codeToggleContainer);
		codeContainer = findViewById(R.id.codeContainer);
		switchCode = (Switch) findViewById(R.id.switchCode);
		lblCode = (TextView) findViewById(R.id.lblCode);
		// Code controls are hidden in create mode; for an existing group, fetchCode later sets the
		// switch from codeEnabled.
		codeContainer.setVisibility(TextUtils.isEmpty(groupId) ? View.GONE : View.VISIBLE);
		switchCode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// In create mode there is no code to show, so toggling changes nothing.
				if (TextUtils.isEmpty(groupId)) return;
				codeContainer.setVisibility(isChecked ? View.VISIBLE : codeContainer.INVISIBLE);
			}
		});
		codeToggleContainer.setVisibility(TextUtils.isEmpty(groupId) ? View.GONE : View.VISIBLE);
		switchCode.setChecked(false); //default code disabled

		// Forces the carpool type (tag 0) and hides the chooser so it cannot be changed.
		if (onlyCarpool) {
			groupType.setElementSelected(0, true);
			findViewById(R.id.groupTypeContainer).setVisibility(View.GONE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// If this screen created a group without a groupId extra, the new objectId is saved
		// instead so onCreate restores edit mode.
		if (!TextUtils.isEmpty(groupId)) {
			state.putString("groupId", groupId);
		} else if (group != null) {
			state.putString("groupId", group.getObjectId());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including returns from other screens, so each fetch clears its
		// list before adding to it.
		fetchDataAndState();
		Utils.trackPageView(this, TextUtils.isEmpty(groupId) ? "New Group" : "Edit Group");
	}

	/**
	 * True when the group's theme itself points to a group, as opposed to a shared theme;
	 * fetchThemes then offers only that theme.
	 */
	boolean hasCustomTheme() {
		return group != null && group.getParseObject("theme") != null && group.getParseObject("theme").getParseObject("group") != null;
	}

	void fetchDataAndState() {
		if (!TextUtils.isEmpty(groupId)) {
			showProgressDialog();
			// include brings the theme back in the same request, so hasCustomTheme can read
			// theme.group without another fetch.
			ParseQuery query = ParseQuery.getQuery("Group");
			query.include("theme");
			query.getInBackground(groupId, new GetCallback<ParseObject>() {
				public void done(ParseObject object, ParseException e) {
					// Ignores the result if the activity is closing, since its views are no longer
					// shown.
					if (isFinishing() || isDestroyed()) return;
					// Text fields and privacy are filled only on the first load, so edits typed
					// before a later resume are kept.
					boolean firstLoad = group == null;
					group = object;
					if (group != null) {
						// An existing group's type cannot be changed; doSave writes type only when
						// creating.
						findViewById(R.id.groupTypeContainer).setVisibility(View.GONE);
					}
					// When handleParseError reports an error, nothing is filled, but the progress
					// dialog is still hidden below.
					if (Utils.handleParseError(AddEditGroupActivity.this, e)) {
					} else {
						if (firstLoad) {
							inputName.setText(group.getString("name"));
							inputZip.setText(group.getString("zip"));
							inputTags.setText(group.getString("tags"));
							inputAbout.setText(group.getString("description"));
							if (group.getBoolean("visible")) {
								privacy.setElementSelected(0, true);
							} else {
								privacy.setElementSelected(1, true);
							}
						}

						// This runs on every resume, so what it adds is cleared first.
						themes.clear();
						themeList.removeAllViews();
						if (group.getParseObject("theme") != null) {
							addTheme(group.getParseObject("theme"), true).setSelected(true);
						}

						// Any type other than 0 selects the second (public) button.
						if (group.getInt("type") == 0) {
							groupType.setElementSelected(0, true);
						} else {
							groupType.setElementSelected(1, true);
						}

						invitees.clear();
						inviteList.removeAllViews();
						List<Object> invites = group.getList("invites");
						if (invites != null && !invites.isEmpty()) {
							for (Object invite : invites) {
								addInvite(invite, true).setSelected(true);
							}
						}

						// These fetches read group, so in edit mode they start only after it has
						// loaded.
						fetchThemes();
						fetchParentGroups();
						fetchCode();
					}
					hideProgressDialog();
				}
			});
		} else {
			fetchThemes();
			fetchParentGroups();
			fetchCode();
		}
	}

	void fetchCode() {
		// Needs a loaded group; in create mode the switch stays off and the code section stays
		// hidden.
		if (group == null) return;

		switchCode.setChecked(group.getBoolean("codeEnabled"));
		codeContainer.setVisibility(switchCode.isChecked() ? View.VISIBLE : codeContainer.INVISIBLE);

		// The join code is kept in a separate privateData object under data.code, fetched only if
		// not already available.
		if (group.getParseObject("privateData") != null) {
			showProgressDialog();

			group.getParseObject("privateData").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
				public void done(ParseObject object, ParseException e) {
					if (!Utils.handleParseError(AddEditGroupActivity.this, e)) {
						String code = (String)object.getMap("data").get("code");
						lblCode.setText(code);
					}

					hideProgressDialog();
				}
			});
		}

	}

	void fetchThemes() {
		// A group-owned theme was already added by fetchDataAndState and stays the only choice.
		if (hasCustomTheme()) return;

		showProgressDialog();
		ParseQuery query = ParseQuery.getQuery("Theme");
		// Shared themes are those with no owning group.
		query.whereDoesNotExist("group");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> famousThemes, ParseException e) {
				if (!Utils.handleParseError(AddEditGroupActivity.this, e)) {
					ParseObject groupTheme = group != null ? group.getParseObject("theme") : null;
					themes.clear();
					themeList.removeAllViews();

					// The group's current theme goes first and selected, so doSave keeps it unless
					// the user picks another.
					if (groupTheme != null) {
						addTheme(groupTheme, true).setSelected(true);
					}

					// At most one theme named "school" (any case) is moved to the front. It is
					// inserted at index 0 after the group's theme, so the order becomes school,
					// current theme, then the rest.
					for (int i = 0; i < famousThemes.size(); i++) {
						ParseObject theme = famousThemes.get(i);
						if ("school".equalsIgnoreCase(theme.getString("name"))) {
							if (groupTheme == null || !groupTheme.getObjectId().equals(theme.getObjectId())) {
								addTheme(theme, true);
								// Removing it keeps the loop below from adding it twice; the break
								// ends this loop right away, so the shifted indices are never
								// read.
								famousThemes.remove(i);
								break;
							}
						}
					}

					for (ParseObject theme : famousThemes) {
						if (groupTheme == null || !groupTheme.getObjectId().equals(theme.getObjectId())) {
							addTheme(theme, false);
						}
					}
				}
				hideProgressDialog();
			}
		});
	}

	void fetchParentGroups() {
		// Parent groups are offered only when editing.
		if (TextUtils.isEmpty(groupId)) {
			return;
		}
		ParseQuery query = ParseQuery.getQuery("Group");
		// Candidates are public groups (type 1) that the current user is a member of.
		query.whereEqualTo("type", 1);
		query.whereEqualTo("members", ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> groups, ParseException e) {
				if (!Utils.handleParseError(AddEditGroupActivity.this, e)) {
					ParseObject groupParent = null;
					// A parent already toggled in the list survives a refresh; otherwise the
					// group's saved parent is used.
					if (parentGroups.getFirstSelected() != null) {
						groupParent = (ParseObject) parentGroups.getFirstSelected().getTag();
					} else if (group != null) {
						groupParent = group.getParseObject("parent");
					}
					parentGroupList.removeAllViews();
					parentGroups.clear();

					if (groupParent != null) {
						addParentGroup(groupParent, true).setSelected(true);
					}

					for (int i = 0; i < groups.size(); i++) {
						String groupObjectId = groups.get(i).getObjectId();
						// A group cannot be its own parent, and the parent already placed first is
						// not listed again.
						if (groupObjectId.equals(groupId)) continue;
						if (groupParent != null && groupObjectId.equals(groupParent.getObjectId())) continue;
						// With no parent yet, the candidate matching parentGroupId is preselected
						// and placed first. For example, opened from group X's profile, X appears
						// at the top, selected.
						if (groupParent == null && !TextUtils.isEmpty(parentGroupId) &&
								parentGroupId.equals(groupObjectId)) {
							groupParent = groups.get(i);
							addParentGroup(groupParent, true).setSelected(true);
						} else {
							addParentGroup(groups.get(i), false);
						}
					}
					// Shown when there is at least one candidate or an existing parent.
					parentGroupContainer.setVisibility(groups.isEmpty() && groupParent == null ? View.GONE : View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Builds invite choices from the users in the current user's friendsRole, minus current
	 * members when editing. Selected invites come first, then suggestions, then an add button.
	 */
	void fetchInviteSuggestions() {
		showProgressDialog();
		ParseUser.getCurrentUser().getParseObject("friendsRole").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (!Utils.handleParseError(AddEditGroupActivity.this, e)) {
					showProgressDialog();
					ParseRole friendsRole = (ParseRole) object;
					ParseQuery usersQuery = friendsRole.getRelation("users").getQuery();

					if (group != null) {
						// Drops users whose objectId already appears in the group's members
						// relation.
						usersQuery.whereDoesNotMatchKeyInQuery("objectId", "objectId", group.getRelation("members").getQuery());
					}

					usersQuery.findInBackground(new FindCallback<ParseObject>() {
						@Override
						public void done(List<ParseObject> usersNeighbors, ParseException e) {
							if (!Utils.handleParseError(AddEditGroupActivity.this, e)) {
								//put selected in first and 'add' button on last
								Utils.LocalAndPogoContacts oldSelection = new Utils.LocalAndPogoContacts();
								for (ToggleButton invite : invitees.getAllSelected()) {
									oldSelection.add(invite.getTag());
								}
								invitees.clear();
								inviteList.removeAllViews();

								for (Object contact : oldSelection.getAll()) {
									addInvite(contact, false).setSelected(true);
								}

								suggestedInvites = new Utils.LocalAndPogoContacts();
								for (ParseObject user : usersNeighbors) {
									// A friend who is already selected is not added a second time
									// as an unselected suggestion.
									if (!oldSelection.contains(user)) {
										suggestedInvites.add(user);
										addInvite(user, false);
									}
								}

								// Wraps the add button in a frame with 5dp horizontal and 10dp
								// vertical padding.
								final FrameLayout addBtn = new FrameLayout(AddEditGroupActivity.this);
								int vCopadding = Utils.dpToPix(AddEditGroupActivity.this, 10);
								int hCopadding = Utils.dpToPix(AddEditGroupActivity.this, 5);
								addBtn.setPadding(hCopadding, vCopadding, hCopadding, vCopadding);
								addBtn.addView(getLayoutInflater().inflate(R.layout.view_add_button, inviteList, false));
								addBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(final View btnView) {
										SelectContactsDialog dialog = new SelectContactsDialog();
										dialog.setPageTracking("Invite To Group");

										// The dialog starts with the current selections ticked.
										Utils.LocalAndPogoContacts initContacts = new Utils.LocalAndPogoContacts();
										for (ToggleButton toggle : invitees.getAllSelected()) {
											initContacts.add(toggle.getTag());
										}

										dialog.setTitle("Invite To Group");
										dialog.initWithSelectedContacts(initContacts);
										dialog.setListener(new FullscreenDialog.DialogListener() {
											@Override
											public void onDismiss(DialogFragment dialog) {
												invitees.clear();
												inviteList.removeAllViews();

												//put selected in first and 'add' button on last
												Utils.LocalAndPogoContacts selectedContacts =
														((SelectContactsDialog) dialog).getSelectedContacts();
												// Dialog selections come first and selected;
												// suggestions the user did not pick follow
												// unselected.
												for (Object contact : selectedContacts.getAll()) {
													addInvite(contact, false).setSelected(true);
												}
												for (Object contact : suggestedInvites.getAll()) {
													if (!selectedContacts.contains(contact)) {
														addInvite(contact, false);
													}
												}
												// removeAllViews above detached the add button, so
												// it is appended again at the end.
												inviteList.addView(btnView);
											}
										});
										dialog.show(getSupportFragmentManager(), "");
									}
								});
								inviteList.addView(addBtn);
							}
							hideProgressDialog();
						}
					});
				}
				hideProgressDialog();
			}
		});
	}

	/**
	 * Inflates a toggle for a theme and stores the theme as its tag for doSave. It registers the
	 * toggle in themes and inserts it first when primary or appends it otherwise. It returns
	 * unselected, so callers decide the selection.
	 */
	ToggleButton addTheme(ParseObject theme, boolean primary) {
		ToggleButton themeBtn = (ToggleButton) LayoutInflater.from(this)
				.inflate(R.layout.view_theme_toggle, themeList, false);
		themeBtn.setTag(theme);

		((ParseCircleImageView) themeBtn.findViewById(R.id.imgPhoto)).setParseFile(theme.getParseFile("picture"));
		// The stored color has no leading '#'; Color.parseColor throws IllegalArgumentException on
		// a value it cannot parse.
		themeBtn.findViewById(R.id.imgBanner).setBackgroundColor(Color.parseColor("#" + theme.get("color")));
		themeBtn.findViewById(R.id.imgBanner).setVisibility(View.GONE);
		((TextView) themeBtn.findViewById(R.id.lblName)).setText(theme.getString("name"));
		themeBtn.setSelected(false);

		themes.add(themeBtn);
		if (primary) {
			themeList.addView(themeBtn, 0);
		} else {
			themeList.addView(themeBtn);
		}
		return themeBtn;
	}

	/**
	 * Same pattern as addTheme for invite toggles; the tag is the contact object itself, which the
	 * dialog and doSave compare and store.
	 */
	ToggleButton addInvite(Object invite, boolean primary) {
		ToggleButton inviteBtn = (ToggleButton) LayoutInflater.from(this)
				.inflate(R.layout.view_connection_toggle, inviteList, false);
		inviteBtn.setTag(invite);
		ConnectionView view = (ConnectionView) inviteBtn.findViewById(R.id.connectionView);
		view.setData(new ConnectionView.DataBuilder().setConnection(invite));
		inviteBtn.setSelected(false);
		invitees.add(inviteBtn);
		if (primary) {
			inviteList.addView(inviteBtn, 0);
		} else {
			inviteList.addView(inviteBtn);
		}
		return inviteBtn;
	}

	/**
	 * Same pattern as addTheme for parent-group toggles; doSave saves the tag as the parent.
	 */
	ToggleButton addParentGroup(ParseObject parentGroup, boolean primary) {
		ToggleButton parentBtn = (ToggleButton) LayoutInflater.from(this)
				.inflate(R.layout.view_connection_toggle, parentGroupList, false);
		parentBtn.setTag(parentGroup);
		ConnectionView view = (ConnectionView) parentBtn.findViewById(R.id.connectionView);
		view.setData(new ConnectionView.DataBuilder().setConnection(parentGroup));
		parentBtn.setSelected(false);
		parentGroups.add(parentBtn);
		if (primary) {
			parentGroupList.addView(parentBtn, 0);
		} else {
			parentGroupList.addView(parentBtn);
		}
		return parentBtn;
	}

	void doSave() {
		// An empty zip field falls back to the user's own zip.
		final String zip = TextUtils.isEmpty(inputZip.getText().toString()) ?
				ParseUser.getCurrentUser().getString("zip") : inputZip.getText().toString();
		// The checks run in order: name, zip, then description; only the first failure is shown.
		if (TextUtils.isEmpty(inputName.getText().toString())) {
			new AlertDialog.Builder(this)
					.setTitle("Invalid Name")
					.setMessage("Please provide a valid name for the group.")
					.setPositiveButton("Ok", null)
					.show();
			return;
		} else if (TextUtils.isEmpty(zip)) {
			new AlertDialog.Builder(this)
					.setTitle("Invalid Zip")
					.setMessage("Please provide a valid zip code for the group.")
					.setPositiveButton("Ok", null)
					.show();
			return;
		} else if (TextUtils.isEmpty(inputAbout.getText().toString())) {
			new AlertDialog.Builder(this)
					.setTitle("Empty description")
					.setMessage("Please add a description to this group.")
					.setPositiveButton("Ok", null)
					.show();
			return;
		}
		showProgressDialog();

		// The zip is turned into a geopoint asynchronously; a null location is reported as an
		// invalid zip even though the text passed the empty check.
		Utils.locationFromZip(zip, new Utils.CompletionHandler<ParseGeoPoint>() {
			@Override
			public void onComplete(ParseGeoPoint location, Object zipError) {
				if (location == null) {
					hideProgressDialog();
					new AlertDialog.Builder(AddEditGroupActivity.this)
							.setTitle("Invalid Zip")
							.setMessage("Please provide a valid zip code for the group.")
							.setPositiveButton("Ok", null)
							.show();
					return;
				}

				// Records create mode before group is assigned, because the checks below must
				// still see that.
				boolean startBucket = group == null;
				if (group == null) {
					group = ParseObject.create("Group");
				}

				if (startBucket) {
					group.put("type", (Integer) groupType.getFirstSelected().getTag());
				}
				group.put("visible", (Boolean) privacy.getFirstSelected().getTag());
				group.put("tags", inputTags.getText().toString());
				group.put("name", inputName.getText().toString());
				group.put("zip", zip);
				group.put("location", location);
				// The theme tag is a ParseObject, so the group stores a pointer to it.
				group.put("theme", themes.getFirstSelected().getTag());
				group.put("description", inputAbout.getText().toString().trim());
				group.put("codeEnabled", switchCode.isChecked());

				// A toggled parent wins over parentGroupId, and parentGroupId applies only when
				// creating.
				if (parentGroups.getFirstSelected() != null) {
					group.put("parent", parentGroups.getFirstSelected().getTag());
				} else if (startBucket && !TextUtils.isEmpty(parentGroupId)) {
					// A subgroup created from its parent's profile gets that parent.
					group.put("parent", ParseObject.createWithoutData("Group", parentGroupId));
				}

				showProgressDialog();
				group.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (Utils.handleParseError(AddEditGroupActivity.this, e)) {
						} else {
							// groupId is still empty after a create, so the toast says "Created!"
							// for new groups.
							Toast.makeText(AddEditGroupActivity.this,
									"Group " + (TextUtils.isEmpty(groupId) ? "Created!" : "Saved!"), Toast.LENGTH_SHORT).show();
							// The invitee from the intent is appended only after the first save
							// succeeds. A second save stores it, and the screen closes once that
							// save succeeds.
							if (invitee != null) {
								// Reuses the existing invites list, or starts a new one, and
								// appends the invitee before the second save.
								List<Object> invites = group.getList("invites");
								if(invites == null) invites = new ArrayList<>();
								invites.add(invitee);
								group.put("invites", invites);
								showProgressDialog();
								group.saveInBackground(new SaveCallback() {
									@Override
									public void done(ParseException e) {
										hideProgressDialog();
										if (!Utils.handleParseError(AddEditGroupActivity.this, e)) {
											finish();
										}
									}
								});
							} else {
								// Only when creating: opens the new group's profile with the
								// invite screen on top, both given the group through the
								// application cache.
								if (TextUtils.isEmpty(groupId)) {
									startActivities(new Intent[] {
											new Intent(AddEditGroupActivity.this, GroupProfileActivity.class)
													.putExtra("cacheId", MyApplication.cacheParseObject(group)),
											new Intent(AddEditGroupActivity.this, GroupInviteActivity.class)
													.putExtra("cacheId", MyApplication.cacheParseObject(group))
									});
								}
								finish();
							}
						}
						hideProgressDialog();
					}
				});

				hideProgressDialog();
			}
		});
	}
}
