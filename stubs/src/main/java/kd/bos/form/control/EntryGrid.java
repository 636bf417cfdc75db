// Stand-in for the platform's EntryGrid: an entry's grid and the rows the user selected.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, FormView view) {
        super(key, view);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The user selects rows. */
    public void selectRows(int... rows) {
        selectRows = rows;
    }
}
