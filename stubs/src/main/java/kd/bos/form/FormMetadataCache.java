// Stand-in for the platform's FormMetadataCache: a form's settings from its bos_formmeta row.
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid.number", new QFilter("number", "=", formId).toArray());
        return form == null ? null : new FormConfig(form.getString("bizappid.number"));
    }
}
