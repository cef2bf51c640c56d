/*
 * Models a sectioned list as ordered TableSections, each holding ordered TableCells, and flattens
 * them into a single row index for getCell(int) and removeCell(int). Sections and cells are kept
 * sorted by their order field through insertSorted, which puts a new entry after every entry of
 * equal or lower order, so ties keep their insertion order. A section may start with a header cell
 * whose id is "sectionHeader". While separators are on, each sorted insert adds a separator cell
 * right after the new cell, and the remove methods rely on that pairing to drop the following row
 * as well.
 */
package com.torratec.pogo.Utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import com.torratec.pogo.R;
import com.torratec.pogo.views.TableCells.CustomViewCell;

import java.util.ArrayList;
import java.util.List;

public class TableMap {
    /**
     * Sections added to this list directly rather than through addSection skip the sort by order.
     */
    public List<TableSection> sections = new ArrayList<TableSection>();

    /**
     * Cells are kept in display order; order defaults to 100, the same default that cells use.
     */
    public static class TableSection {
        public String id;
        public int order = 100;
        protected List<TableCell> cells = new ArrayList<TableCell>();
        /**
         * This affects only cells inserted after it changes; cells already in the list gain or
         * lose no separators.
         */
        boolean showSeparators = false;
        public int separatorLayoutId;

        public TableSection(String id, String headerTitle) {
            this.id = id;

            // The header is given Integer.MIN_VALUE as its order so that nothing sorts ahead of
            // it. It is inserted while separators are still off, so it has no separator, which is
            // why the remove methods exempt it.
            if (headerTitle != null) {
                insertCellWithId("sectionHeader", Integer.MIN_VALUE)
                        .setData(headerTitle).setTypeId(R.id.section_header);
            }
        }

        /**
         * This is a no-op unless the first cell is the header.
         */
        public TableSection setHeaderType(int typeId) {
            if (!cells.isEmpty() && cells.get(0).id.equals("sectionHeader")) {
                cells.get(0).typeId = typeId;
            }

            return this;
        }

        public void clear() {
            if (cells.isEmpty()) {
                return;
            }

            // The first cell is kept only when it is the header, so a cleared section keeps its
            // title and nothing else.
            TableCell headerCell = cells.remove(0);
            cells.clear();

            if (headerCell.id.equals("sectionHeader")) {
                cells.add(headerCell);
            }
        }

        /**
         * The default order of 100 places the cell after all existing cells with order 100 or
         * less.
         */
        public TableCell addCellWithId(String id) {
            TableCell cell = new TableCell();
            cell.id = id;
            insertSorted(cell);
            return cell;
        }

        public TableCell insertCellWithId(String id, int positon) {
            TableCell cell = new TableCell();
            cell.id = id;
            cell.order = positon;
            insertSorted(cell);
            return cell;
        }

        /**
         * Moves the first cell with this id to a new order. Example with separators on in section
         * "s": the cells are A(100), s_separator, B(200), s_separator, and the call is ("A", 300).
         * A and the separator after it are removed, then A is reinserted at the end with a fresh
         * separator. If no cell has this id, a new one is created.
         */
        public TableCell insertCellWithIdUnique(String id, int positon) {
            for (int i = 0; i < cells.size(); i++) {
                TableCell cell = cells.get(i);
                if (cell.id != null && cell.id.equals(id)) {
                    cell.order = positon;
                    cells.remove(i);
                    if (showSeparators && i < cells.size() && (this.id + "_separator").equals(cells.get(i).id)) {
                        cells.remove(i);
                    }
                    insertSorted(cell);
                    return cell;
                }
            }

            return insertCellWithId(id, positon);
        }

        void insertSorted(TableCell cell) {
            if (cell == null) {
                return;
            }

            int i = 0;
            // Scans to the first cell whose order is greater; for orders [100, 100, 200] and a new
            // order of 100, i ends at 2.
            while (i < cells.size() && cell.order >= cells.get(i).order) {
                i++;
            }

            if (showSeparators) {
                TableCell separator = createSeparator(separatorLayoutId);
                separator.order = cell.order;
                // Both adds use index i, so the cell ends up directly before its separator. The
                // separator copies the cell's order so later cells of equal order sort after the
                // pair.
                cells.add(i, separator);
            }

            cells.add(i, cell);
        }

        TableCell createSeparator(int layoutId) {
            TableCell separator = new TableCell();
            // All separators in a section share the id "<section id>_separator", so looking one up
            // by id finds only the first.
            separator.id = id + "_separator";
            separator.typeId = R.id.custom_view_cell;
            separator.setData(new CustomViewCell.DataBuilder().setViewLayout(layoutId));
            return separator;
        }

        TableCell createSpacer(Context context, int height, int colorId) {
            TableCell separator = new TableCell();
            separator.id = id + "_separator";
            separator.typeId = R.id.custom_view_cell;
            View v = new View(context);
            // The height is given in dp and converted to pixels; the width fills the parent.
            v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPix(context, height)));
            v.setBackgroundColor(ContextCompat.getColor(context, colorId));
            separator.setData(new CustomViewCell.DataBuilder().setView(v));
            return separator;
        }

        public TableSection showSeparators(int separatorLayoutId) {
            this.separatorLayoutId = separatorLayoutId;
            showSeparators = true;
            return this;
        }

        public TableSection hideSeparators() {
            showSeparators = false;
            return this;
        }

        /**
         * Appended at the end without sorting and given the section's own id; it keeps the default
         * order of 100, so later sorted inserts compare against that.
         */
        public TableSection addSeparator() {
            TableCell separator = new TableCell();
            separator.id = id;
            separator.typeId = R.id.separator;

            cells.add(separator);
            return this;
        }

        public TableSection addSeparator(int layoutId) {
            cells.add(createSeparator(layoutId));
            return this;
        }

        public TableSection addSpacer(Context context, int height, int colorId) {
            cells.add(createSpacer(context, height, colorId));
            return this;
        }
    }

    public static class TableCell {
        public String id;
        public int order = 100;
        public int typeId;
        public Object data;
        public boolean cache;

        public TableCell setData(Object data) {
            this.data = data;

            return this;
        }

        public TableCell setTypeId(int typeId) {
            this.typeId = typeId;

            return this;
        }

        public TableCell setCache(boolean cache) {
            this.cache = cache;

            return this;
        }
    }

    /**
     * Subtracts each section's size from row until the row falls within a section. For sizes 3 and
     * 2, row 4 becomes index 1 in the second section; a row past the end returns null.
     */
    public TableCell getCell(int row) {
        for (TableSection section : sections) {
            if (row < section.cells.size()) {
                return section.cells.get(row);
            } else {
                row -= section.cells.size();
            }
        }

        return null;
    }

    /**
     * Returns the first match, searching sections in list order.
     */
    public TableCell getCell(String cellId) {
        for (TableSection section : sections) {
            for (TableCell cell : section.cells) {
                if (cell.id.equals(cellId)) {
                    return cell;
                }
            }
        }

        return null;
    }

    // return 1 if cell was removed successfully and there were no separator, zero if no cell was removed and 2
    // if cell was removed successfully and there was a separator
    public int removeCell(int row) {
        for (TableSection section : sections) {
            if (row < section.cells.size()) {
                TableCell removed = section.cells.remove(row);
                // The following row is this cell's separator. The header is skipped because it
                // has none.
                if (section.showSeparators && !"sectionHeader".equals(removed.id)) {
                    section.cells.remove(row);
                    return 2;
                }

                return 1;
            } else {
                row -= section.cells.size();
            }
        }

        return 0;
    }

    /**
     * Matches by instance, not by id.
     */
    public int removeCell(TableCell cell) {
        if (cell == null) {
            return 0;
        }

        for (TableSection section : sections) {
            for (int i = 0; i < section.cells.size(); i++) {
                if (section.cells.get(i) == cell) {
                    section.cells.remove(i);
                    if (section.showSeparators && !"sectionHeader".equals(cell.id)) {
                        section.cells.remove(i);
                        return 2;
                    }

                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Removes only the first cell with this id; any later duplicates remain.
     */
    public int removeCell(String cellId) {
        for (TableSection section : sections) {
            for (int i = 0; i < section.cells.size(); i++) {
                if (section.cells.get(i).id.equals(cellId)) {
                    section.cells.remove(i);
                    if (section.showSeparators && !cellId.equals("sectionHeader")) {
                        section.cells.remove(i);
                        return 2;
                    }

                    return 1;
                }
            }
        }

        return 0;
    }

    /**
     * Headers and separators are counted, which keeps this consistent with the row indexing of
     * getCell(int).
     */
    public int cellCount() {
        int count = 0;
        for (TableSection section : sections) {
            count += section.cells.size();
        }

        return count;
    }

    /**
     * Removes only the first section with this id.
     */
    public TableSection removeSection(String sectionId) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).id.equals(sectionId)) {
                return sections.remove(i);
            }
        }

        return null;
    }

    public void removeAllSections(String sectionId) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).id.equals(sectionId)) {
                sections.remove(i);
                // Stepping back makes the loop check the section that shifted into index i.
                i--;
            }
        }
    }

    public TableSection getSection(String sectionId) {
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).id.equals(sectionId)) {
                return sections.get(i);
            }
        }

        return null;
    }

    /**
     * Uses the same tie rule as cell insertion: a section goes after all sections of equal or
     * lower order.
     */
    void insertSorted(TableSection section) {
        if (section == null) {
            return;
        }

        int i = 0;
        while (i < sections.size() && section.order >= sections.get(i).order) {
            i++;
        }

        sections.add(i, section);
    }

    /**
     * The section's own order is used, 100 unless the caller changed it.
     */
    public void addSection(TableSection section) {
        insertSorted(section);
    }

    public TableSection addSection(String id, String headerTitle, int positon) {
        TableSection section = new TableSection(id, headerTitle);
        section.order = positon;
        insertSorted(section);

        return section;
    }

    /**
     * If a section with this id already exists, it is returned unchanged and headerTitle and
     * positon are ignored.
     */
    public TableSection addSectionUnique(String id, String headerTitle, int positon) {
        TableSection section = getSection(id);
        if (section == null) {
            section = new TableSection(id, headerTitle);
            section.order = positon;
            insertSorted(section);
        }

        return section;
    }

    /**
     * The shorthand overloads use order 0, so these sections sort before any section left at the
     * default of 100.
     */
    public TableSection addSection(String id) {
        return addSection(id, null, 0);
    }

    public TableSection addSection(String id, String headerTitle) {
        return addSection(id, headerTitle, 0);
    }
}
