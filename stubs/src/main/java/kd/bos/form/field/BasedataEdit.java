// Stand-in for the platform's BasedataEdit: opening its selection list (F7) asks the listeners first; the list's OK sets the field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, FormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user opens the selection list; gives the list's view, whose OK sets this field. */
    public FormView openF7() {
        IDataEntityProperty property = view.getModel().getDataEntityType().getAllFields().get(key);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(((BasedataProp)property).getBaseEntityId());
        parameter.setFormId("bos_listf7");
        parameter.setLookUp(true);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(this, property, parameter);
        listeners.forEach(l -> view.fire(() -> l.beforeF7Select(e)));
        view.showForm(parameter);
        ListView list = (ListView)view.lastChild();
        list.setF7Field(key);
        return list;
    }
}
