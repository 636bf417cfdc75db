// Stand-in for the platform's BasedataEdit: opening its selection list (F7) asks the listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the selection list; gives the list's view, or null when a listener cancelled. */
    public FormView openF7() {
        IDataEntityProperty property = view.getModel().getDataEntityType().getAllFields().get(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(((BasedataProp)property).getBaseEntityId());
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, parameter);
        listeners.forEach(l -> view.fire(() -> l.beforeF7Select(e)));
        if (e.isCancel()) {
            return null;
        }
        view.showForm(parameter);
        return view.lastChild();
    }
}
