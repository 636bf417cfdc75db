// Stand-in for the platform's ComboEdit: keeps the options it was given.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key, FormView view) {
        super(key, view);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
