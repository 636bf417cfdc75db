// Stand-in for the platform's Button.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Button extends Control {
    public Button(String key, FormView view) {
        super(key, view);
    }
}
