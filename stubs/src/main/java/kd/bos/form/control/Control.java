// Stand-in for the platform's Control: a control of a form, by key.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Control {
    protected final String key;
    protected final FormView view;

    public Control(String key, FormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
