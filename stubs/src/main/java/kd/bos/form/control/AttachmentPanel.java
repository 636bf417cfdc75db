// Stand-in for the platform's AttachmentPanel: uploads and removals reach the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class AttachmentPanel extends Control {
    private final List<UploadListener> listeners = new ArrayList<>();

    public AttachmentPanel(String key, FormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The user uploads files; each url is a map with name and url (of the temp file cache). */
    public void upload(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls);
        listeners.forEach(l -> view.fire(() -> l.upload(e)));
    }

    /** The user removes an uploaded file. */
    public void remove(Object... urls) {
        UploadEvent e = new UploadEvent(this, urls);
        listeners.forEach(l -> view.fire(() -> l.remove(e)));
    }
}
