// Stand-in for the platform's AppMenuElement: one app menu (a bos_devportal_appmenu row).
package kd.bos.entity.devportal;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuElement {
    private final String id;
    private final String parentId;
    private final LocaleString name;
    private final String formNumber;
    private final String formName;

    public AppMenuElement(String id, String parentId, LocaleString name, String formNumber, String formName) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.formNumber = formNumber;
        this.formName = formName;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public String getFormName() {
        return formName;
    }
}
