/*
 * Row of statistics built from the map a DataBuilder produces. populateWithData empties the
 * container and inflates one number-and-title item per Stat, each with weight 1 so all items share
 * the width equally. DataBuilder keeps the list sorted by order as stats are added, so display
 * order is settled when the data is built.
 */
package com.torratec.pogo.views.TableCells;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torratec.pogo.R;

import java.util.ArrayList;
import java.util.HashMap;

public class StatsCell
    extends BaseTableCell
{
    ViewGroup root;

    public static StatsCell Create(LayoutInflater inflater, ViewGroup parent)
    {
        return new StatsCell(inflater.inflate(R.layout.cell_user_stats, parent, false));
    }

    public StatsCell(View itemView) {
        super(itemView);
        root = (LinearLayout)itemView.findViewById(R.id.layout);
    }

    @Override
    public void populateWithData(Object _data, LayoutInflater inflater)
    {
        HashMap<String, Object> data = (HashMap<String, Object>)_data;

        // Old items are removed first because holders are reused; a map with no stats key leaves
        // the row empty.
        root.removeAllViews();

        ArrayList<Stat> stats = (ArrayList<Stat>)data.get("stats");
        if (stats == null)
            return;

        for (Stat stat : stats) {
            View item = inflater.inflate(R.layout.view_user_stat, root, false);
            ((TextView)item.findViewById(R.id.lblNumber)).setText(stat.value);
            ((TextView)item.findViewById(R.id.lblTitle)).setText(stat.title);
            ((LinearLayout.LayoutParams)item.getLayoutParams()).weight = 1;
            root.addView(item);
        }
    }

    public static class Stat {
        public String title;
        public String value;
        public int order; // smaller appear first

        public Stat(String _title, String _value, int _order) {
            title = _title;
            value = _value;
            order = _order;
        }
    }

    public static class DataBuilder extends HashMap<String, Object> {
        public DataBuilder addStat(String title, String value, int order) {
            if (!containsKey("stats"))
                put("stats", new ArrayList<>());
            Stat stat = new Stat(title, value, order);
            ArrayList<Stat> stats = (ArrayList<Stat>)get("stats");
            // Inserts before the first stat with a larger order, so equal orders keep insertion
            // order. For example, with orders 1 and 3 present, adding 2 lands at index 1, and
            // adding another 3 goes after the existing 3.
            for (int i = 0; i < stats.size(); i++) {
                if (stat.order < stats.get(i).order) {
                    stats.add(i, stat);
                    return this;
                }
            }
            stats.add(stat);
            return this;
        }
    }
}
