// Stand-in for the platform's FormConfig: a form's settings, here the number of its app.
package kd.bos.form;

public class FormConfig {
    private final String bizAppNumber;

    public FormConfig(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }
}
