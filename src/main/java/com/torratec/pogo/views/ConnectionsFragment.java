/*
 * Hosts two tabs, Groups and Contacts, in a `TabHost` built in code. When a tab changes (wrapped
 * by `AnimatedTabHostListener`), a page view is tracked and the activity's nav-bar right button is
 * shown only for Groups, but only inside `MainActivity`. `gotoTab` selects a tab and sets that
 * button directly. `onResume` uses it to apply a caller-chosen starting tab once and otherwise
 * re-applies the current one.
 */
package com.torratec.pogo.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.torratec.pogo.Controls.AnimatedTabHostListener;
import com.torratec.pogo.MainActivity;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.Utils;

/**
 * A ConnectionsFragment.
 */
public class ConnectionsFragment extends Fragment implements FragmentInterface
{
//==============================================================================================
// region Fields
//==============================================================================================
    public static final String TAB_CONTACTS = "Contacts";
    /**
     * Each tag serves as both the tab's identifier and its indicator text.
     */
    public static final String TAB_GROUPS = "Groups";

    TabHost host;
    /**
     * Applied by the next `onResume` and then cleared, so it affects a single return to the
     * fragment.
     */
    String startingTabTag;

// endregion Fields

//==============================================================================================
// region Getters / Setters
//==============================================================================================
    public void setStartingTabTag(String startingTabTag)
    {
        this.startingTabTag = startingTabTag;
    }

// endregion Getters / Setters

//==============================================================================================
// region Override
//==============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_connections, container, false);
        host = (TabHost) v.findViewById(R.id.tabHost);
        // A `TabHost` obtained by `findViewById` needs `setup()` before tabs can be added.
        host.setup();

        // Groups is added first, so it is the current tab until another one is selected.
        TabHost.TabSpec groups = host.newTabSpec(TAB_GROUPS);
        groups.setContent(R.id.groupsTab);
        groups.setIndicator(createTabView(TAB_GROUPS, inflater));
        host.addTab(groups);

        TabHost.TabSpec connections = host.newTabSpec(TAB_CONTACTS);
        connections.setIndicator(createTabView(TAB_CONTACTS, inflater));
        connections.setContent(R.id.contactsTab);
        host.addTab(connections);

        // Removes the divider between tab indicators.
        host.getTabWidget().setDividerDrawable(null);

        host.setOnTabChangedListener(new AnimatedTabHostListener(host, new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String s)
            {
                // Outside `MainActivity` a tab change neither tracks a page view nor touches the
                // button.
                if (getActivity() instanceof MainActivity) {
                    if (s.equals(TAB_GROUPS)) {
                        Utils.trackPageView(getContext(), TAB_GROUPS);
                        getActivity().findViewById(R.id.navBar).findViewById(R.id.btnNavRight).setVisibility(View.VISIBLE);
                    } else {
                        Utils.trackPageView(getContext(), TAB_CONTACTS);
                        getActivity().findViewById(R.id.navBar).findViewById(R.id.btnNavRight).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }));
        return v;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // onResume runs after this. Without a startingTabTag, it re-selects the current tab, so a
        // return to the fragment keeps the tab last shown.
        gotoTab(host.getCurrentTabTag());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // A non-empty starting tag wins over the tab currently shown.
        if (!TextUtils.isEmpty(startingTabTag)) gotoTab(startingTabTag);
        else gotoTab(host.getCurrentTabTag());
        startingTabTag = null;
    }

    public void gotoTab(String tag)
    {
        // Unlike the change listener, this does not check the activity type, so the host activity
        // must have a nav bar with that button. A null or empty tag hides the button and leaves
        // the tab unchanged.
        if (TAB_GROUPS.equals(tag)) getActivity().findViewById(R.id.navBar).findViewById(R.id.btnNavRight).setVisibility(View.VISIBLE);
        else getActivity().findViewById(R.id.navBar).findViewById(R.id.btnNavRight).setVisibility(View.INVISIBLE);
        // Picking the tab already shown fires no change event. That is why the button visibility
        // is set above rather than left to the listener.
        if (!TextUtils.isEmpty(tag)) host.setCurrentTabByTag(tag);
    }

    @Override
    public void onDestroy()
    {
        // Tabs are cleared before the superclass teardown, while `host` is still set.
        host.clearAllTabs();
        super.onDestroy();
    }

// endregion Override

//==============================================================================================
// region Methods
//==============================================================================================
    View createTabView(String tabName, LayoutInflater inflater)
    {
        // Inflated without a parent, so the layout's root layout parameters are not applied here.
        // The tab widget sets its own when the indicator is added.
        View tabIndicator = inflater.inflate(R.layout.view_tab_indicator, null);
        TextView title = (TextView) tabIndicator.findViewById(R.id.lblTitle);
        title.setText(tabName);

        return tabIndicator;
    }

// endregion Methods

//==============================================================================================
// region Implemented Interface
//==============================================================================================
    @Override
    public String getTitle()
    {
        // Fixed title, regardless of the selected tab.
        return "Connections";
    }

// endregion Implemented Interface
}
