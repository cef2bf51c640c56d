/*
 * Base class for list screens with a search box, a RecyclerView and pull-to-refresh. onCreateView
 * inflates a shared layout, creates the RecyclerAdapter and registers this fragment as the
 * SearchText handler. Subclasses supply the search callbacks and override refresh(), which the
 * swipe gesture calls; adapter and searchText stay null until onCreateView has run.
 */
package com.torratec.pogo.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.Controls.SearchText;
import com.torratec.pogo.R;
import com.torratec.pogo.Utils.FixedLinearLayoutManager;
import com.torratec.pogo.Utils.RecyclerAdapter;
import com.torratec.pogo.Utils.Utils;

abstract public class SearchFragment  extends Fragment implements SearchText.SearchHandler, Utils.Refresher {

    protected SearchText searchText;
    protected RecyclerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Create view
        View view = inflater.inflate(R.layout.fragment_search_recycler, container, false);

        adapter = new RecyclerAdapter(getActivity());
        RecyclerView recycler = (RecyclerView) view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new FixedLinearLayoutManager(getActivity()));
        recycler.setAdapter(adapter);

        // Setup search
        searchText = (SearchText) view.findViewById(R.id.searchText);
        searchText.setSearchHandler(this);

        // Pulldown to refresh
        final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
                // The spinner is cleared as soon as refresh() returns, so work that refresh()
                // starts in the background is not reflected by it.
                swipeRefresh.setRefreshing(false);
            }
        });

        return view;
    }

    @Override
    public void refresh() {}
}
