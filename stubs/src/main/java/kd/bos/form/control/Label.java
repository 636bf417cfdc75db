// Stand-in for the platform's Label: keeps the text it was given.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    private String text;

    public Label(String key, FormView view) {
        super(key, view);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
