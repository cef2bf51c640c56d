/*
 * Shows a form for creating a carpool group from a name, a five-character zip and a theme picked
 * from toggles loaded from the server. Themes are fetched on each start, and each theme's
 * ParseObject is stored as its toggle's tag, which the save later reads back. The action button is
 * re-evaluated after every name or zip edit and after themes load. Pressing it saves a new Group
 * and, on success, passes it to the registered listener.
 */
package com.torratec.pogo.views;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.torratec.pogo.Controls.ParseCircleImageView;
import com.torratec.pogo.Controls.SelectionGroup;
import com.torratec.pogo.Controls.ToggleButton;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

import java.util.List;

public class CreateCarpoolGroupFragment extends Fragment {
    EditText inputName;
    EditText inputZip;
    View btnAction;
    LinearLayout themeList;
    /**
     * Holds the theme toggles; the first selected one becomes the group's theme.
     */
    SelectionGroup themes = new SelectionGroup(false, false);

    /**
     * Optional receiver of the saved group; it must be set before the button is pressed for the
     * result to be reported.
     */
    CreateCarpoolGroupFragment.CreateGroupListener listener;
    ParseObject group;

    public void setCreateGroupListener(CreateCarpoolGroupFragment.CreateGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_carpool_group, container, false);

        themeList = (LinearLayout) view.findViewById(R.id.themeList);

        inputName = (EditText) view.findViewById(R.id.inputName);
        inputZip = (EditText) view.findViewById(R.id.inputZip);

        TextWatcher tw = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateActionBtn();
            }
        };
        inputName.addTextChangedListener(tw);
        inputZip.addTextChangedListener(tw);

        btnAction = view.findViewById(R.id.btnAction);
        // Starts disabled until updateActionBtn finds valid input.
        btnAction.setEnabled(false);
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                group = ParseObject.create("Group");
                // Groups created here get type 0, while the contacts screen queries groups of type
                // 1.
                group.put("type", 0);
                group.put("visible", true);
                group.put("name", inputName.getText().toString());

                // The location is copied from the current user only when one is stored; otherwise
                // the group is saved without it.
                ParseGeoPoint currentLocation = ParseUser.getCurrentUser().getParseGeoPoint("location");
                if (currentLocation != null) group.put("location", currentLocation);

                group.put("zip", inputZip.getText().toString());
                // Stores the theme ParseObject that addTheme set as the toggle's tag.
                group.put("theme", themes.getFirstSelected().getTag());
                group.put("codeEnabled", true);

                Utils.showProgressDialog(getContext());
                group.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        // The listener is called only when handleParseError returns false; the
                        // progress dialog is hidden either way.
                        if (!Utils.handleParseError(getContext(), e)) {
                            if (listener != null)
                                listener.onCreate(group);
                        }
                        Utils.hideProgressDialog(getContext());
                    }
                });
            }
        });

        return view;
    }

    public interface CreateGroupListener {
        public void onCreate(ParseObject group);
    }

    @Override
    public void onStart() {
        super.onStart();

        fetchThemes();
    }

    void updateActionBtn() {
        // Only the zip's length is checked: "9021" keeps the button disabled, while "90210"
        // enables it if a name is typed and a theme is selected.
        btnAction.setEnabled(inputName.getText().length() != 0 && themes.getFirstSelected() != null && inputZip.getText().length() == 5);
    }

    void fetchThemes() {
        Utils.showProgressDialog(getContext());
        // Only themes without a group field are listed; on error the existing toggles stay.
        ParseQuery.getQuery("Theme").whereDoesNotExist("group")
                .findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> rspObjects, ParseException e) {
                        if (e == null) {
                            // Clearing both the selection group and the container first keeps a
                            // repeated onStart from duplicating toggles.
                            themes.clear();
                            themeList.removeAllViews();
                            for (ParseObject theme : rspObjects) {
                                addTheme(theme, false);
                            }
                            updateActionBtn();
                        }
                        Utils.hideProgressDialog(getContext());
                    }
                });
    }

    ToggleButton addTheme(ParseObject theme, boolean atHead) {
        ToggleButton view = (ToggleButton) LayoutInflater.from(getContext()).inflate(R.layout.view_theme_toggle, themeList, false);
        view.setTag(theme);
        ((ParseCircleImageView) view.findViewById(R.id.imgPhoto)).setParseFile(theme.getParseFile("picture"));
        // The theme's color field is prefixed with "#" for Color.parseColor, which throws on a
        // string it cannot parse.
        view.findViewById(R.id.imgBanner).setBackgroundColor(Color.parseColor("#" + theme.get("color")));

        // Banner and name are filled in but hidden, so only the picture shows.
        view.findViewById(R.id.imgBanner).setVisibility(View.GONE);
        view.findViewById(R.id.lblName).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.lblName)).setText(theme.getString("name"));

        view.setSelected(false);
        themes.add(view);
        // atHead inserts at position 0; fetchThemes always appends.
        if (atHead) {
            themeList.addView(view, 0);
        } else {
            themeList.addView(view);
        }
        return view;
    }
}
