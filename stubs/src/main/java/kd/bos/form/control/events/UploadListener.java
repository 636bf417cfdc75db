// Stand-in for the platform's UploadListener: hears files uploaded to and removed from an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent e);

    void remove(UploadEvent e);
}
