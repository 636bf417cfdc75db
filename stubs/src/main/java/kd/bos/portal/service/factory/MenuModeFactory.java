// Stand-in for the platform's MenuModeFactory: whether the tile (tabbed) menu mode is on, from the host settings.
package kd.bos.portal.service.factory;

import kd.bos.stub.Host;

public class MenuModeFactory {

    public static boolean tileMenuModeEnable() {
        return Host.settings().getBooleanValue("tileMenuMode");
    }
}
