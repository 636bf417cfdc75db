// Stand-in for the platform's GridCardPlugin: a home-page card plug-in. Its config map is the card's
// bos_mainpagecardconfig row (custom param "cardid"; a card without one gets a row on its first update); the card
// is drawn with refreshCard when it opens; design mode is the custom param "designmode".
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GridCardPlugin extends AbstractFormPlugin {
    private static final String CARD_ENTITY = "bos_mainpagecardconfig";

    @Override
    public void afterCreateNewData(EventObject e) {
        refreshCard(getAllConfigMap());
    }

    /** Draws the card from its config; a card plug-in overrides it. */
    protected void refreshCard(Map<String, String> allConfigMap) {
    }

    public Map<String, String> getAllConfigMap() {
        Map<String, String> map = new HashMap<>();
        DynamicObject card = loadCard();
        if (card != null && card.getString("config") != null) {
            JSONObject config = JSON.parseObject(card.getString("config"));
            config.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        }
        map.putIfAbsent("formid", getView().getFormShowParameter().getFormId());
        return map;
    }

    public void updateAllConfigMap(Map<String, String> configMap) {
        DynamicObject card = loadCard();
        if (card == null) {
            card = BusinessDataServiceHelper.newDynamicObject(CARD_ENTITY);
            card.set("cardtype", "bos_card_custom");
        }
        card.set("config", JSON.toJSONString(configMap));
        SaveServiceHelper.save(new DynamicObject[] {card});
        getView().getFormShowParameter().setCustomParam("cardid", card.getPkValue());
    }

    public boolean isDesignMode() {
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("designmode"));
    }

    private DynamicObject loadCard() {
        Object cardId = getView().getFormShowParameter().getCustomParam("cardid");
        return cardId == null ? null : BusinessDataServiceHelper.loadSingle(cardId, CARD_ENTITY);
    }
}
