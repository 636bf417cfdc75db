// Stand-in for the platform's CustomControl (a front-end component): keeps what the plug-ins send it; its events
// reach the plug-ins through FormView.customEvent.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mvc.form.FormView;

public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();

    public CustomControl(String key, FormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        sent.add(data);
    }

    /** Everything sent so far, oldest first. */
    public List<Object> getSentData() {
        return sent;
    }
}
