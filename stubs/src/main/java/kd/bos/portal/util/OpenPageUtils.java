// Stand-in for the platform's OpenPageUtils: opens a menu's form or an app's home page on a view.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenPageUtils {
    /** The bos_formmeta parent of app home pages. */
    private static final String APP_HOME_PARENT = "/8T+06O/GOEH";

    /** Opens the menu's form: a list for bill and base forms, the form itself otherwise. */
    public static void openMenu(IFormView view, String menuId, String appId) {
        DynamicObject menu = QueryServiceHelper.queryOne("bos_devportal_appmenu", "formnumber",
            new QFilter("id", "=", menuId).toArray());
        if (menu == null || StringUtils.isBlank(menu.getString("formnumber"))) {
            return;
        }
        String formId = menu.getString("formnumber");
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "modeltype",
            new QFilter("number", "=", formId).toArray());
        String modelType = form == null ? "" : form.getString("modeltype");
        FormShowParameter parameter;
        if ("BillFormModel".equals(modelType) || "BaseFormModel".equals(modelType)) {
            ListShowParameter listParameter = new ListShowParameter();
            listParameter.setBillFormId(formId);
            parameter = listParameter;
        } else {
            parameter = new FormShowParameter();
            parameter.setFormId(formId);
        }
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        parameter.setAppId(app == null ? appId : app.getAppId());
        show(view, parameter);
    }

    /** Opens the home page of the app with that number (its bos_formmeta form under the app home parent). */
    public static void openApp(String appNumber, String pageId, Map<String, Object> customParams, IFormView view) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        if (app == null) {
            return;
        }
        QFilter filter = new QFilter("bizappid", "=", app.getId());
        filter.and("parentid", "=", APP_HOME_PARENT);
        DynamicObject home = QueryServiceHelper.queryOne("bos_formmeta", "number", filter.toArray());
        if (home == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(home.getString("number"));
        parameter.setAppId(app.getAppId());
        if (pageId != null) {
            parameter.setPageId(pageId);
        }
        if (customParams != null) {
            parameter.setCustomParams(customParams);
        }
        show(view, parameter);
    }

    private static void show(IFormView view, FormShowParameter parameter) {
        boolean tile = MenuModeFactory.tileMenuModeEnable();
        parameter.getOpenStyle().setShowType(tile ? ShowType.NewTabPage : ShowType.MainNewTabPage);
        parameter.getOpenStyle().setTargetKey(tile ? "tabap" : "_submaintab_");
        view.showForm(parameter);
    }
}
