/*
 * Runs a portal grid card that draws a set of flow schemes as a graph in a custom control. The
 * schemes are kept as a comma-separated id string under "flowids" in the card's config map. Modal
 * forms let the user add flows, reorder them or edit one; each form's close callback writes the
 * new id list back through updateAllConfigMap and calls refreshCard. refreshCard toggles the
 * panels and sends graph data to the control tagged with the page's global id. Events from the
 * control either record the active tab in the main view's page cache or open whatever a clicked
 * node points to. initialize fills the admin flag and the global id that the other methods later
 * read.
 */
package kd.bd.gbs.plugin.flowcard.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bd.gbs.core.flow.business.BusinessFlowCardServiceHelper;
import kd.bd.gbs.core.flow.common.Enum.FlowCardJumpTypeEnum;
import kd.bd.gbs.core.flow.common.Enum.FlowCardMethodTypeEnum;
import kd.bd.gbs.core.flow.common.Enum.FlowCardOpenTypeEnum;
import kd.bd.gbs.core.flow.common.util.FlowCardFormUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.portal.service.factory.MenuModeFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description 流程卡片视图插件
 */
public class FlowCardViewPlugin extends GridCardPlugin {

	/**
	 * Keys of the clickable bars; registerListener subscribes all five, and click dispatches on
	 * them.
	 */
	private static final String BAR_EDIT = "editbar";
	private static final String BAR_SORT = "sortbar";
	private static final String BAR_ADDFLOW = "addflowbar";
	private static final String BAR_REFRESH = "refreshbar";
	/**
	 * Toolbar panels that updateControlVisible hides first and then re-shows according to mode and
	 * flow count.
	 */
	private static final String PANEL_EDIT = "editpanel";
	private static final String PANEL_SORT = "sortpanel";
	private static final String PANEL_ADDFLOW = "addpanel";
	private static final String PANEL_REFRESH = "refreshpanel";
	private static final String BAR_FIRSTADDFLOW = "firstaddflowbar";
	/**
	 * Suffix of the page cache key marking that this user already holds the edit lock for a flow.
	 */
	private static final String IS_LOCKED = "isLocked";
	/**
	 * Empty-state pane and graph pane; updateControlVisible shows at most one of them.
	 */
	private static final String PANE_ADDFLOW = "addflowpanel";
	private static final String PANE_CUSTOMPANEL = "custompanel";

	//参数及缓存
	private static final String KEY_FLOWIDS = "flowids";
	/**
	 * Close callback action ids that closedCallBack uses to tell the edit, add and sort forms
	 * apart.
	 */
	private static final String KEY_EDIT_BACK = "editback";
	private static final String KEY_SELECTFLOW_BACK = "selectflowback";
	private static final String KEY_SORTFLOW_BACK = "sortflowback";
	private static final String KEY_CRTFLOWID = "crtflowid";
	/**
	 * Page cache key of the random id that setDataToCustomCtl uses to address this card's control.
	 */
	private static final String KEY_GLOBALID = "globalid";
	/**
	 * Page cache key of the prefix for page ids of lists opened from nodes.
	 */
	private static final String KEY_JUMPPAGE = "jumppagekey";
	/**
	 * Page cache key of the admin flag, stored as the text "true" or "false".
	 */
	private static final String KEY_ISADMIN = "isadmin";

	/**
	 * Parent id that doJumpForm matches against form metadata rows.
	 */
	private static final String ID_APPHOME = "/8T+06O/GOEH";

	private static final Log logger = LogFactory.getLog(FlowCardViewPlugin.class);

	@Override
	public void initialize() {
		// The permission lookup runs only while the flag is missing from the page cache; later
		// calls reuse the stored string, which Boolean.parseBoolean reads in updateControlVisible.
		String isAdmin = this.getPageCache().get(KEY_ISADMIN);
		if (Objects.isNull(isAdmin)) {
			this.getPageCache().put(KEY_ISADMIN, String.valueOf(PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())));
		}
		String globalId = this.getPageCache().get(KEY_GLOBALID);
		if (StringUtils.isEmpty(globalId)) {
			//卡片全局id,用于区分同一页面多个卡片
			globalId = UUID.randomUUID().toString();
			this.getPageCache().put(KEY_GLOBALID, globalId);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BAR_EDIT, BAR_SORT, BAR_ADDFLOW, BAR_FIRSTADDFLOW, BAR_REFRESH);
	}

	/**
	 * Visibility is updated before the empty check, so an empty list still switches the panes.
	 * Each comma piece must parse as a long, or Long.parseLong throws; for example "101,102"
	 * becomes [101, 102].
	 */
	protected void refreshCard(Map<String, String> allConfigMap) {
		//更新控件显隐性
		String flowIdStr = allConfigMap.get(KEY_FLOWIDS);
		this.updateControlVisible(flowIdStr);
		if (StringUtils.isEmpty(flowIdStr)) {
			return;
		}
		List<Long> flowIdList = new ArrayList<>(16);
		//解析流程id
		for (String flowId : flowIdStr.split(",")) {
			flowIdList.add(Long.parseLong(flowId));
		}
		// When the service returns null or an empty array, nothing is sent to the control.
		JSONArray configArray = BusinessFlowCardServiceHelper.getFlowConfigArray(flowIdList);
		if (Objects.nonNull(configArray) && configArray.size() > 0) {
			// The payload carries the flow configs as graphData and the VIEW open type.
			JSONObject configData = new JSONObject().fluentPut("graphData", configArray).fluentPut("openType", FlowCardOpenTypeEnum.VIEW.getOpenType());
			String appId = this.getView().getFormShowParameter().getAppId();
			if (StringUtils.isEmpty(appId)) {
				appId = "home";
			}
			// The current tab id is kept in the main view's page cache under "<appId>_crtflowid",
			// with "home" for an empty app id. customEvent writes it and showEditForm reads it
			// with the same key, so all three must build it the same way. Other cards of the app
			// share the key, so a tab counts only when its flow is on this card.
			String crtFlowId = this.getView().getMainView().getPageCache().get(appId + "_" + KEY_CRTFLOWID);
			// The cached id is tested against the raw split strings. For example, with flowids
			// "5,7" and a cached "9" left by another card, no activeId is set.
			if (Arrays.asList(flowIdStr.split(",")).contains(crtFlowId)) {
				configData.fluentPut("activeId", crtFlowId);
			}
			// Addressing the control by this page's global id keeps several flow cards on one page
			// from overwriting each other's graphs.
			FlowCardFormUtil.setDataToCustomCtl(this.getView(), this.getGlobalId(), FlowCardMethodTypeEnum.INITGRAPH, configData, null, true, null);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String key = e.getKey();
		// Only events from the "cusflow" control are handled. Blank arguments leave an empty JSON
		// object, so any getString on it returns null.
		if ("cusflow".equals(key)) {
			String eventName = e.getEventName();
			String eventArgs = e.getEventArgs();
			JSONObject argsJson = new JSONObject();
			if (StringUtils.isNotBlank(eventArgs)) {
				argsJson = SerializationUtils.fromJsonString(eventArgs, JSONObject.class);
			}
			if (eventName.equals("changeLabel")) {
				//切换标签页
				String flowId = argsJson.getString("id");
				String appId = this.getView().getFormShowParameter().getAppId();
				if (StringUtils.isEmpty(appId)) {
					appId = "home";
				}
				// Stored in the main view rather than this card's cache, so refreshCard and
				// showEditForm read the same tab id later.
				this.getView().getMainView().getPageCache().put(appId + "_" + KEY_CRTFLOWID, flowId);
			} else if (eventName.equals("clickNode")) {
				//节点跳转
				this.doJumpForm(argsJson);
			}
		}

	}

	@Override
	public void click(EventObject e) {
		Object source = e.getSource();
		// A source that is not a Control gives an empty key, which matches no branch.
		String key = source instanceof Control ? ((Control) source).getKey() : "";
		if (BAR_EDIT.equals(key)) {
			//编辑
			this.showEditForm();
		} else if (BAR_FIRSTADDFLOW.equals(key) || BAR_ADDFLOW.equals(key)) {
			//添加流程
			this.showFlowSchemeList();
		} else if (BAR_SORT.equals(key)) {
			// The sort form gets the current id string and returns the reordered string to the
			// KEY_SORTFLOW_BACK branch of closedCallBack.
			String flowIdStr = this.getAllConfigMap().get(KEY_FLOWIDS);

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("gbs_flowsort");
			showParameter.getCustomParams().put(KEY_FLOWIDS, flowIdStr);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, KEY_SORTFLOW_BACK));
			this.getView().showForm(showParameter);
		} else if (BAR_REFRESH.equals(key)) {
			this.refreshCard(this.getAllConfigMap());
		}
	}

	private void showFlowSchemeList() {
		// Opens a multi-select list of flow schemes through its own form id and passes along the
		// admin flag cached in initialize.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("gbs_flowscheme", false);
		listShowParameter.setCaption(ResManager.loadKDString("应用流程导航库", "FlowCardViewPlugin_0", "bd-gbs-plugin"));
		listShowParameter.setFormId("gbs_addflow_f7");
		listShowParameter.setMultiSelect(true);
		listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		listShowParameter.setCustomParam("nolink", true);
		listShowParameter.setCustomParam(KEY_ISADMIN, this.getPageCache().get(KEY_ISADMIN));
		//设置已选流程为选中状态
		Map<String, String> cardConfigMap = this.getAllConfigMap();
		String flowIdStr = cardConfigMap.get(KEY_FLOWIDS);
		if (StringUtils.isNotEmpty(flowIdStr)) {
			String[] flowStrArr = flowIdStr.split(",");
			// Current ids are converted to Longs so the flows already on the card open as selected
			// rows.
			Long[] flowIdArr = new Long[flowStrArr.length];
			for (int i = 0; i < flowStrArr.length; i++) {
				flowIdArr[i] = Long.parseLong(flowStrArr[i]);
			}
			listShowParameter.setSelectedRows(flowIdArr);
		}
		listShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_SELECTFLOW_BACK));
		this.getView().showForm(listShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The selection replaces the whole list instead of being appended; ids are joined in the
		// order of the returned rows.
		if (KEY_SELECTFLOW_BACK.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			if (!(returnData instanceof ListSelectedRowCollection)) {
				return;
			}
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
			if (selectedRows.isEmpty()) {
				return;
			}
			//取得流程构建卡片标题
			if (selectedRows.size() == 1) {
				Label title = getControl("title");
				title.setText(selectedRows.get(0).getName());

				//获取流程信息方案
				DynamicObject flowDym = BusinessDataServiceHelper.loadSingle(
						"gbs_flowscheme",
						"name",
						new QFilter("id", QCP.equals, selectedRows.get(0).getPrimaryKeyValue()).toArray()
				);
				// A scheme that cannot be loaded returns here, before flowids changes, so the card
				// keeps its old list.
				if (flowDym == null) {
					return;
				}
				OrmLocaleValue nameValue = (OrmLocaleValue) flowDym.get("name");
				String cardTitleLocaleStr = nameValue.entrySet().toString();
				Map<String, String> cardInfo = this.getAllConfigMap();
				cardInfo.put("cardtitle", cardTitleLocaleStr);
				this.getPageCache().put("cardTitleMapEntry", cardTitleLocaleStr);
				this.updateAllConfigMap(cardInfo);
			}
			// The comma goes only between ids; for example, rows 11 and 12 give "11,12".
			StringBuilder flowIdSb = new StringBuilder();
			for (ListSelectedRow listSelectedRow : selectedRows) {
				String newFlowId = String.valueOf(listSelectedRow.getPrimaryKeyValue());
				if (flowIdSb.length() < 1) {
					flowIdSb.append(newFlowId);
				} else {
					flowIdSb.append(',');
					flowIdSb.append(newFlowId);
				}
			}
			// Re-reading the config map picks up the cardtitle written just above, so both values
			// are saved together.
			Map<String, String> cardConfigMap = this.getAllConfigMap();
			cardConfigMap.put(KEY_FLOWIDS, flowIdSb.toString());
			this.updateAllConfigMap(cardConfigMap);
			this.refreshCard(cardConfigMap);
		} else if (KEY_SORTFLOW_BACK.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// A null result means the sort form closed without a new order, so nothing changes.
			if (Objects.isNull(returnData)) {
				return;
			}
			String flowIdStr = (String) returnData;
			Map<String, String> cardConfigMap = this.getAllConfigMap();
			cardConfigMap.put(KEY_FLOWIDS, flowIdStr);
			this.updateAllConfigMap(cardConfigMap);
			this.refreshCard(cardConfigMap);
		} else if (KEY_EDIT_BACK.equals(actionId)) {
			// The id list is unchanged after editing; redrawing picks up the edited flow config.
			this.refreshCard(this.getAllConfigMap());
		}
	}

	private void updateControlVisible(String flowIdStr) {
		// All four toolbar panels start hidden; the branches below turn on only the ones that
		// apply.
		this.getView().setVisible(false, PANEL_SORT);
		this.getView().setVisible(false, PANEL_ADDFLOW);
		this.getView().setVisible(false, PANEL_EDIT);
		this.getView().setVisible(false, PANEL_REFRESH);
		if (StringUtils.isEmpty(flowIdStr)) {
			this.getView().setVisible(true, PANE_ADDFLOW);
			this.getView().setVisible(false, PANE_CUSTOMPANEL);
		} else {
			this.getView().setVisible(true, PANE_CUSTOMPANEL);
			this.getView().setVisible(false, PANE_ADDFLOW);
		}
		// In design mode a non-empty card shows the add bar, shows edit only for admins, and shows
		// sort only for two or more flows. For example, "3" gets add (and edit for an admin),
		// while "3,4" also gets sort.
		if (this.isDesignMode()) {
			if (!StringUtils.isEmpty(flowIdStr)) {
				this.getView().setVisible(true, PANEL_ADDFLOW);
				//只有管理员可以展示编辑按钮
				if (Boolean.parseBoolean(this.getPageCache().get(KEY_ISADMIN))) {
					this.getView().setVisible(true, PANEL_EDIT);
				}
				String[] flowIdArr = flowIdStr.split(",");
				if (flowIdArr.length > 1) {
					this.getView().setVisible(true, PANEL_SORT);
				}
			}
		} else {
			// Outside design mode only refresh is offered, and an empty card hides both panes.
			this.getView().setVisible(true, PANEL_REFRESH);
			if (StringUtils.isEmpty(flowIdStr)) {
				this.getView().setVisible(false, PANE_ADDFLOW);
				this.getView().setVisible(false, PANE_CUSTOMPANEL);
			}
		}
	}

	private void showEditForm() {
		String appId = this.getView().getFormShowParameter().getAppId();
		if (StringUtils.isEmpty(appId)) {
			appId = "home";
		}
		String crtFlowId = this.getView().getMainView().getPageCache().get(appId + "_" + KEY_CRTFLOWID);
		// The edit bar is shown only when flowids is non-empty, so the split here has at least one
		// entry.
		String[] flowIdArr = this.getAllConfigMap().get(KEY_FLOWIDS).split(",");
		if (!Arrays.asList(flowIdArr).contains(crtFlowId)) {
			// With no tab chosen yet on this card, the first flow in the card is edited.
			crtFlowId = flowIdArr[0];
		}

		// ispreset decides whether a lock is needed, and number is used in the lock info and the
		// busy message.
		DynamicObject schemeDym = QueryServiceHelper.queryOne("gbs_flowscheme", "id,ispreset,number",
				new QFilter("id", QCP.equals, Long.parseLong(crtFlowId)).toArray());
		boolean isPreSet = schemeDym.getBoolean("ispreset");

		//申请互斥锁，记录正被他人编辑时提示并不打开编辑页面
		String flowNum = schemeDym.getString("number");
		long currentUserId = UserServiceHelper.getCurrentUserId();
		// The key joins flow id, user id and the suffix; for example, flow "5" and user 100 give
		// "5100isLocked". Once it holds "1", later edits on this page skip the lock request, and
		// preset schemes never request a lock.
		String lockKey = crtFlowId + currentUserId + IS_LOCKED;
		String isLocked = this.getView().getPageCache().get(lockKey);
		if (!"1".equals(isLocked)) {
			if (!isPreSet) {
				//锁定单据,防止多人编辑
				MutexLockInfo mutexLockInfo =
						new MutexLockInfo(
								crtFlowId,
								flowNum,
								"default_netctrl",
								"gbs_flowscheme",
								"modify",
								true,
								"default");
				// A granted lock is recorded in the page cache. A refused lock whose holder can be
				// found shows an error with the flow number and the holder's name, then returns
				// without opening the editor. If the lock info is empty, the code falls through
				// and the editor opens.
				try (DataMutex dataMutex = DataMutex.create()) {
					boolean isMutexLocked = dataMutex.require(mutexLockInfo);
					if (isMutexLocked) {
						this.getView().getPageCache().put(lockKey, "1");
					} else {
						Map<String, String> lockInfo =
								dataMutex.getLockInfo(crtFlowId, "default_netctrl", "gbs_flowscheme");
						if (lockInfo != null && !lockInfo.isEmpty()) {
							MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
							// The holder's user id is resolved through the bos_user cache; an
							// unknown user leaves the name empty.
							long userId = Long.parseLong(lockInfo.get("userid"));
							Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[]{userId}, dt);
							DynamicObject userObj = cacheUserObjs.get(userId);
							String personName = "";
							if (userObj != null) {
								personName = userObj.getString("name");
							}
							String errMsg = ResManager.loadKDString("%1$s：%2$s正在PC端编辑该记录，请稍后再试或联系系统管理员。", "FlowSchemeListPlugin_4", "bd-gbs-plugin", flowNum, personName);
							this.getView().showErrorNotification(errMsg);
							return;
						}
					}
				} catch (IOException e) {
					// An IOException from requiring the lock or closing the mutex is rethrown as
					// KDBizException with the cause's message.
					throw new KDBizException(String.format(ResManager.loadKDString("申请互斥锁出错:%1$s", "FlowSchemeListPlugin_5", "bd-gbs-plugin"), e.getMessage()));
				}
			}
		}
		// The editor gets the flow id as a Long and the preset flag; closing it runs the
		// KEY_EDIT_BACK refresh.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("gbs_flowedit");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("flowid", Long.parseLong(crtFlowId));
		fsp.setCustomParam("ispreset", isPreSet);
		fsp.setCloseCallBack(new CloseCallBack(this, KEY_EDIT_BACK));
		this.getView().showForm(fsp);
	}

	/**
	 * Routes by jumpType. APP opens the menu formId inside an app that must exist. LINK opens
	 * formId as a URL. Other types resolve the form's app and open it as a report, a form or a
	 * list.
	 */
	private void doJumpForm(JSONObject argsJson) {
		String jumpType = argsJson.getString("jumpType");
		String formId = argsJson.getString("formId");
		String cusParam = argsJson.getString("cusParam");
		//菜单节点跳转规则
		if (jumpType.equals(FlowCardJumpTypeEnum.APP.getJumpType())) {
			String appId = argsJson.getString("appId");
			AppInfo app = AppMetadataCache.getAppInfo(appId);
			if (Objects.isNull(app)) {
				throw new KDBizException(String.format(ResManager.loadKDString("应用”%s“不存在。", "FlowCardViewPlugin_1", "bd-gbs-plugin"), appId));
			}
			OpenPageUtils.openMenu(this.getView(), formId, appId);
		} else if (jumpType.equals(FlowCardJumpTypeEnum.LINK.getJumpType())) {
			//链接跳转规则
			this.getView().openUrl(formId);
		} else {
			//其他节点跳转规则
			logger.info("处理非菜单节点跳转开始...");
			FormConfig formConfig = FormMetadataCache.getFormConfig(formId);

			// The target app comes from the form's business app number in its form config.
			String appNum = AppMetadataCache.getAppInfo(formConfig.getBizAppNumber()).getAppId();
			//是否分栏模式:true为分栏，false为旧版
			boolean tileMenuModeEnable = MenuModeFactory.tileMenuModeEnable();
			// Tile mode opens in the "tabap" container as NewTabPage; otherwise the app is opened
			// first and the form goes into "_submaintab_" as MainNewTabPage.
			String targetKey = !tileMenuModeEnable ? "_submaintab_" : "tabap";
			ShowType showType = !tileMenuModeEnable ? ShowType.MainNewTabPage : ShowType.NewTabPage;
			//旧版模式下先打开表单所属应用
			if (!tileMenuModeEnable) {
				logger.info("处理打开应用，应用id：" + appNum);
				OpenPageUtils.openApp(appNum, null, null, this.getView());
			}

			logger.info("处理打开表单，表单类型：" + jumpType + "表单id" + formId);
			if (jumpType.equals(FlowCardJumpTypeEnum.REPORT.getJumpType())) {
				ReportShowParameter rsp = new ReportShowParameter();
				rsp.setFormId(formId);
				rsp.setAppId(appNum);
				rsp.getOpenStyle().setShowType(showType);
				rsp.getOpenStyle().setTargetKey(targetKey);
				this.getView().showForm(rsp);
			} else if (jumpType.equals(FlowCardJumpTypeEnum.OTHER.getJumpType())) {
				QFilter appQ = new QFilter("number", QCP.equals, formId);
				appQ.and("parentid", QCP.equals, ID_APPHOME);
				// A form listed in form metadata under ID_APPHOME is not opened; any other form
				// opens with the custom parameter when one is given.
				boolean isAppHome = QueryServiceHelper.exists("bos_formmeta", appQ.toArray());
				if (!isAppHome) {
					FormShowParameter fsp = new FormShowParameter();
					fsp.setFormId(formId);
					fsp.setAppId(appNum);
					fsp.getOpenStyle().setShowType(showType);
					fsp.getOpenStyle().setTargetKey(targetKey);
					if (!StringUtils.isEmpty(cusParam)) {
						Map<String, Object> paramMap = new HashMap<>(16);
						paramMap.put("flow_cusparam", cusParam);
						fsp.setCustomParams(paramMap);
					}
					this.getView().showForm(fsp);
				}
			} else {
				// The prefix is created once per card from the current milliseconds. Page ids are
				// then prefix_formId, so for prefix "123" and form "abc" the page id is "123_abc",
				// and reopening the same list from this card reuses it.
				String jumpPageKey = this.getPageCache().get(KEY_JUMPPAGE);
				if (StringUtils.isEmpty(jumpPageKey)) {
					//标签页标识,用于区分不同的流程卡片
					jumpPageKey = String.valueOf(System.currentTimeMillis());
					this.getPageCache().put(KEY_JUMPPAGE, jumpPageKey);
				}
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId(formId);
				listShowParameter.setPageId(jumpPageKey + "_" + formId);
				listShowParameter.setAppId(appNum);
				listShowParameter.getOpenStyle().setShowType(showType);
				if (!StringUtils.isEmpty(cusParam)) {
					Map<String, Object> paramMap = new HashMap<>(16);
					paramMap.put("flow_cusparam", cusParam);
					listShowParameter.setCustomParams(paramMap);
				}
				this.getView().showForm(listShowParameter);
			}
		}
	}

	/**
	 * Returns the UUID stored by initialize; it is null if initialize has not run for this page
	 * cache.
	 */
	private String getGlobalId() {
		return this.getPageCache().get(KEY_GLOBALID);
	}
}
