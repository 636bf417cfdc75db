// Stand-in for the platform's AppMetadata: an app's id and its menus.
package kd.bos.metadata.devportal;

import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata {
    private final String bizappId;
    private final List<AppMenuElement> appMenus;

    public AppMetadata(String bizappId, List<AppMenuElement> appMenus) {
        this.bizappId = bizappId;
        this.appMenus = appMenus;
    }

    public String getBizappId() {
        return bizappId;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }
}
