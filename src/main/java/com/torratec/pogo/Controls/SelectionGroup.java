/*
 * Coordinates a set of ToggleButtons as a single-choice or multi-choice group. add takes over each
 * button's click listener, so clicks, tag selection and index changes all go through
 * elementChanged. That method applies the single-selection and non-empty rules, then notifies the
 * one SelectionChangedListener. The query methods read each button's selected state directly, so
 * the group keeps no separate record of the selection.
 */
package com.torratec.pogo.Controls;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SelectionGroup {
    abstract public static class SelectionChangedListener {
        abstract public void onSelection(SelectionGroup group);
    }
    List<ToggleButton> elements = new ArrayList<>();
    SelectionChangedListener listener;

    public void setOnSelectionListener(SelectionChangedListener listener) {
        this.listener = listener;
    }

    boolean multiSelect = false;
    boolean allowEmptySelection = true;

    public SelectionGroup(boolean multiSelect, boolean allowEmptySelection) {
        this.multiSelect = multiSelect;
        this.allowEmptySelection = allowEmptySelection;
    }

    /**
     * Only ever selects, and each matching button is processed in turn, so in single-select mode
     * the last match in the list ends up selected.
     */
    public void selectElementByTag(Object tag) {
        for (ToggleButton button : elements) {
            if (button.getTag() != null && button.getTag().equals(tag)) {
                button.setSelected(true);
                elementChanged(button);
            }
        }
    }

    public void clear() {
        elements.clear();
    }

    public void add(ToggleButton v) {

        // ToggleButton flips its own selected state before calling this listener, so
        // elementChanged sees the state after the click.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                elementChanged((ToggleButton) v);
            }
        });
        elements.add(v);
        // Running the rules on add means a preselected button clears earlier selections in
        // single-select mode. When empty selection is disallowed, the first button added becomes
        // selected. The listener also fires once per add.
        elementChanged(v);
    }

    public List<ToggleButton> getAll() {
        return elements;
    }

    public List<ToggleButton> getAllSelected() {
        List<ToggleButton> res = new ArrayList<>();
        for (ToggleButton button : elements) {
            if (button.isSelected()) {
                res.add(button);
            }
        }
        return res;
    }

    public ToggleButton getFirstSelected() {
        for (ToggleButton button : elements) {
            if (button.isSelected()) {
                return button;
            }
        }
        return null;
    }

    public int getFirstSelectedIndex() {
        int index = 0;
        for (ToggleButton button : elements) {
            if (button.isSelected()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public void setElementSelected(int index, boolean sel) {
        // Only the upper bound is checked, so callers must pass a non-negative index; indices past
        // the end are ignored.
        if (index < elements.size()) {
            elements.get(index).setSelected(sel);
            elementChanged(elements.get(index));
        }
    }

    void elementChanged(ToggleButton v) {
        if (!multiSelect) {
            if (v.isSelected()) {
                for (ToggleButton button : elements) {
                    if (button != v) {
                        button.setSelected(false);
                    }
                }
            }
        }
        // Reselects the button that just changed when nothing is left selected. Clicking the only
        // selected button therefore leaves it selected, since its deselection is immediately
        // undone.
        if (!allowEmptySelection) {
            int count = 0;
            for (ToggleButton button : elements) {
                if (button.isSelected()) {
                    count++;
                }
            }
            if (count == 0) {
                v.setSelected(true);
            }
        }
        if (listener != null) {
            listener.onSelection(this);
        }

    }

}
