/*
 * Narrows the choices offered by each lookup (F7) field on a sale-control form before its
 * selection list opens. beforeF7Select first calls checkSaleOrgAndSaleChannel, which cancels the
 * lookup with a tip when a sale organization, or for supply relation B a sale channel, is still
 * missing. It then switches on the field name and adds QFilters, custom parameters or a
 * single-select setting to the list's show parameter. In self-control mode, meaning custom
 * parameter fromselfcontrol is 1 or the form id is ocdbd_selfsalecontrol, group, class and
 * organization filters are built from the chosen sale channel instead of the configured standards.
 * The user's permitted sale organizations are queried once and then read from the view's page
 * cache as JSON.
 */
package kd.occ.ocdbd.formplugin.salecontrol;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.occ.ocbase.business.helper.ChannelAuthorizeHelper;
import kd.occ.ocbase.common.enums.item.ItemSaleControlTypeEnum;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.pojo.ItemSaleControlVO;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.SaleOrderUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.UserUtil;

/**
 * 功能描述：商品销控级联工具类
 */
public class SaleControlF7Util {
    /**
     * Page-cache key for the JSON list of sale-organization ids the current user may use;
     * getHasPermissionSaleOrg both reads and writes it.
     */
    private static final String CACHE_KEY_ORG_IDS = "hasPermissionOrg";
    
    private SaleControlF7Util() {
        
    }
    
    /**
     * Shared handler for every registered lookup. It returns without adding filters when the event
     * was cancelled, so a cancelled list is never configured. Keys not handled by the switch open
     * with no extra filter.
     */
    public static void beforeF7Select(BeforeF7SelectEvent e, IDataModel dataModel, IFormView formView) {
        String key = e.getProperty()
            .getName();
        boolean isCancel = checkSaleOrgAndSaleChannel(e, dataModel, formView);
        if (isCancel) {
            return;
        }
        // Entry row of the lookup; row-level values such as itembrands and itemclass are read at
        // this index.
        int rowIndex = e.getRow();
        // The same show-parameter object receives custom parameters and multi-select settings in
        // the cases below.
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        
        switch (key) {
            // 销售渠道
            case "salechannel":
                F7Utils.addF7Filter(e, CUserHelper.getAuthorizedChannelFilter());
                break;
            
            // 客户
            case "orderchannel":
                F7Utils.addF7Filter(e, getOrderChannelFilter(dataModel));
                break;
            // 客户组
            case "channelclass":
                if (isFromSelfControl(formView)) {
                    // In self-control mode the customer-group standard is this fixed id; otherwise
                    // setChannelGroupFilter reads it from ocdbd_channel_std_apply.
                    long groupStandardPK = 836014120472951808L; // 客户分组刚性标准
                    formShowParameter.setCustomParam("groupStandard", groupStandardPK);
                    QFilter standardFilter = new QFilter("classstandard", "=", groupStandardPK);

                    QFilter ownClassFilter = new QFilter("classstype", "=", "B");
                    long saleChannelId = Convert.toLong(getF7PKValue(dataModel, "salechannel"));
                    ownClassFilter.and(new QFilter("salechannel", "=", saleChannelId));

                    QFilter appliedClassFilter = new QFilter("classstype", "=", "A");
                    // The combined condition is standard AND ((classstype B AND salechannel =
                    // chosen channel) OR classstype A). Type B groups appear only for their own
                    // channel, while type A groups appear for any channel under the same standard.
                    standardFilter.and(ownClassFilter.or(appliedClassFilter));
                    F7Utils.addF7Filter(e, standardFilter);
                } else {
                    setChannelGroupFilter(formShowParameter);
                }
                break;
            // 商品
            case "item":
                // The sale channel is set here, because checkSaleOrgAndSaleChannel cancels
                // B-relation lookups when it is missing. Items are limited through an
                // ItemSaleControlVO of type BYMYITEM built for that channel.
                if ("B".equals(dataModel.getValue("supplyrelation"))) {
                    long saleChannelId = DynamicObjectUtils.getPkValue(getF7Value(dataModel, "salechannel"));
                    ItemSaleControlVO saleControlVO = new ItemSaleControlVO(0L, 0L, saleChannelId,
                        ItemSaleControlTypeEnum.BYMYITEM, false);
                    F7Utils.addItemF7Filter(e, saleControlVO);
                } else {
                    // For other supply relations, the sale organization's sale-control rule
                    // filters apply and items with goodsbelong 1 are excluded.
                    F7Utils.addF7Filter(e, getItemFilter(dataModel, rowIndex));
                }
                break;
            // 商品分类
            case "itemclass":
                if (isFromSelfControl(formView)) {
                    long standardId = 1; // 商品分类刚性标准固定为1
                    formShowParameter.setCustomParam("groupStandard", standardId);
                    QFilter itemStandardFilter = new QFilter("standard", "=", standardId);

                    // 自销商，只允许选择宽表分类和本方渠道所有的分类
                    long saleChannelId = Convert.toLong(getF7PKValue(dataModel, "salechannel"));
                    // Own classes are type 1 classes created by the chosen channel. Classes whose
                    // type is neither 1 nor 2 are offered for any channel. Type 2 classes match
                    // neither branch and are never listed.
                    QFilter ownClassFilter = new QFilter("createchannelid", "=", saleChannelId);
                    ownClassFilter.and(new QFilter("classtype", "=", "1"));
                    
                    QFilter wideClassFilter = new QFilter("classtype", "not in", new String[] {"1", "2"});
                    
                    itemStandardFilter.and(ownClassFilter.or(wideClassFilter));
                    F7Utils.addF7Filter(e, itemStandardFilter);
                    // 所属品牌是否选择
                    DynamicObject itemBrandDynObj = (DynamicObject)dataModel.getValue("itembrands", rowIndex);
                    // 选择了,则做添加过滤
                    if (itemBrandDynObj != null) {
                        DynamicObjectCollection dynObjColl =
                            itemBrandDynObj.getDynamicObjectCollection("itemclasses");
                        // Gathers the class ids linked to the row's brand. If the brand has none,
                        // no id filter is added. Multi-select is still turned off, so once a brand
                        // is set only one class can be chosen.
                        Set<Object> itemClassIdSet = dynObjColl.stream()
                            .map(obj -> obj.getDynamicObject("fbasedataid")
                                .getPkValue())
                            .collect(Collectors.toSet());
                        if (!itemClassIdSet.isEmpty()) {
                            F7Utils.addF7Filter(e, new QFilter("id", "in", itemClassIdSet));
                        }
                        formShowParameter.setMultiSelect(false);
                    }
                } else {
                    setItemClassFilter(e, dataModel);
                }
                break;
            // 商品品牌
            case "itembrands":
                // Reads the row's raw itemclass value. When a class is set, only one brand may be
                // picked, and getItemBrandsFilter further limits brands to that class.
                Object itemClassId = dataModel.getValue("itemclass", rowIndex);
                if (!CommonUtils.isNull(itemClassId)) {
                    // 如果商品分类填写了,则控制不能多选
                    formShowParameter.setMultiSelect(false);
                }
                F7Utils.addF7Filter(e, getItemBrandsFilter(dataModel, rowIndex));
                break;
            // 销售组织
            case "saleorg":
                if (isFromSelfControl(formView)) {
                    Object saleChannelId = getF7PKValue(dataModel, "salechannel");
                    // Starts from 1 = 0, which matches nothing, so the list stays empty without a
                    // sale channel or without authorizations.
                    QFilter filter = new QFilter("1", "=", 0);
                    if (saleChannelId != null) {
                        // Uses the channel's type-B authorizations and keeps the sale organization
                        // only from those marked marketability. Example: authorizations for orgs
                        // 10 (marketable) and 20 (not) give id in {10}.
                        DynamicObjectCollection authDynObjColl = SaleOrderUtil.getChannelAuthColl(null, null, saleChannelId, "B");
                        if (!CommonUtils.isNull(authDynObjColl)) {
                            Set<Long> saleOrgIdSet = authDynObjColl.stream()
                                .filter(o -> o.getBoolean("marketability"))
                                .map(o -> o.getLong("saleorg"))
                                .collect(Collectors.toSet());
                            filter = new QFilter("id", "in", saleOrgIdSet);
                        }
                    }
                    F7Utils.addF7Filter(e, filter);
                } else {
                    // Outside self-control mode, the list shows only organizations the current
                    // user holds the permission item on.
                    F7Utils.addF7Filter(e, new QFilter("id", "in", getHasPermissionSaleOrg(dataModel, formView)));
                }
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
                break;
            default:
                break;
        }
    }
    
    /**
     * The permission service is queried only when the page cache has no entry; the result is
     * cached as JSON and later calls on the same page deserialize it instead of querying again.
     */
    private static List<Long> getHasPermissionSaleOrg(IDataModel dataModel, IFormView formView) {
        List<Long> orgIdList;
        String idStr = formView.getPageCache().get(CACHE_KEY_ORG_IDS);
        if (StringUtils.isEmpty(idStr)) {
            // 获取有权限的组织
            HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(UserUtil.getCurrUserId(),
                "03", "ocdbd",
                "ocdbd_salecontrol", "47156aff000000ac", true);
            orgIdList = allPermOrgs.getHasPermOrgs();
            // 如果拥有权限的组织为0，则赋值0，防止全部权限的组织ID为0
            if (CommonUtils.isNull(orgIdList)) {
                orgIdList = new ArrayList<>();
                orgIdList.add(0L);
            }
            // 放入缓存
            formView.getPageCache()
                .put(CACHE_KEY_ORG_IDS, SerializationUtils.toJsonString(orgIdList));
        } else {
            orgIdList = SerializationUtils.fromJsonStringToList(idStr, Long.class);
        }
        return orgIdList;
    }
    
    /**
     * The form id check covers the self sale-control form even when the custom parameter is
     * absent; SaleControlRuleAdd's own check reads only the parameter.
     */
    private static boolean isFromSelfControl(IFormView formView) {
        String dataTypeStr =
            CommonUtils.getStringCustomParamValue(formView, "fromselfcontrol");
        String formId = formView.getFormShowParameter().getFormId();
        return "1".equals(dataTypeStr)
            || "ocdbd_selfsalecontrol".equals(formId);
    }
    
    /**
     * Lists customers authorized for the chosen sale organization and sale channel, keeping only
     * marketable and enabled authorizations. Without a positive organization id or without matches
     * it returns 1 = 0, an empty list.
     */
    private static QFilter getOrderChannelFilter(IDataModel dataModel) {
        long saleOrgId = Convert.toLong(getF7PKValue(dataModel, "saleorg"));
        if (saleOrgId > 0) {
            QFilter fs = new QFilter("marketability", "=", "1");
            fs.and(new QFilter("enable", "=", "1"));
            
            long saleChannel = Convert.toLong(getF7PKValue(dataModel, "salechannel"));
            Set<Object> orderChannelIds =
                ChannelAuthorizeHelper.getExistOrderChannel(saleOrgId, saleChannel, fs);
            if (!CommonUtils.isNull(orderChannelIds)) {
                return new QFilter("id", "in", orderChannelIds);
            }
        }
        return new QFilter("1", "=", 0);
    }
    
    /**
     * The sale organization's rule filters are added only when it is selected and the rule list is
     * non-null; the goodsbelong exclusion is always added.
     */
    private static List<QFilter> getItemFilter(IDataModel dataModel, int index) {
        List<QFilter> allList = new ArrayList<>();
        Object saleorgId = getF7PKValue(dataModel, "saleorg");
        if (saleorgId != null) {
            List<QFilter> ruleFilter = ItemNSaleControlUtil.getSaleControlItemFilterList((Long)saleorgId);
            if (ruleFilter != null) {
                allList.addAll(ruleFilter);
            }
        }
        allList.add(new QFilter("goodsbelong", "!=", "1"));
        return allList;
    }
    
    /**
     * Class lookup outside self-control mode. The standard comes from the ocdbd_classstdapply
     * record with id 6 and is applied only when that record exists and yields a positive standard
     * id.
     */
    private static void setItemClassFilter(BeforeF7SelectEvent e, IDataModel dataModel) {
        int rowIndex = e.getRow();
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        // 商品分组分配设置
        QFilter classFilter = new QFilter("id", "=", 6L);
        DynamicObject itemClassStandard =
            ORM.create().queryOne("ocdbd_classstdapply", classFilter.toArray());
        long standardId =
            itemClassStandard == null ? 0 : itemClassStandard.getLong("classstandardid_id");
        if (standardId > 0) {
            formShowParameter.setCustomParam("groupStandard", standardId);
            QFilter itemStandardFilter = new QFilter("standard", "=", standardId);
            formShowParameter.getListFilterParameter()
                .getQFilters()
                .add(itemStandardFilter);
        }
        
        // 所属品牌是否选择
        DynamicObject itemBrandDynObj = (DynamicObject)dataModel.getValue("itembrands", rowIndex);
        // 选择了,则做添加过滤
        if (itemBrandDynObj != null) {
            DynamicObjectCollection dynObjColl =
                itemBrandDynObj.getDynamicObjectCollection("itemclasses");
            // Same brand rule as in self-control mode: the list is restricted to the brand's
            // classes when it has any, and it becomes single-select once a brand is set.
            Set<Object> itemClassIdSet = dynObjColl.stream()
                .map(obj -> obj.getDynamicObject("fbasedataid")
                    .getPkValue())
                .collect(Collectors.toSet());
            if (!itemClassIdSet.isEmpty()) {
                F7Utils.addF7Filter(e, new QFilter("id", "in", itemClassIdSet));
            }
            formShowParameter.setMultiSelect(false);
        }
        
        // Class types 1 and 2 are always excluded here, whereas self-control mode still admits
        // type 1 classes created by the user's channel.
        F7Utils.addF7Filter(e, new QFilter("classtype", "not in", new String[] {"1", "2"}));
    }
    
    /**
     * Brands must have a scope containing b. When the row's class is referenced by an
     * mdr_item_brand record, brands are also limited to those whose itemclasses include it.
     * Example: class 42 referenced by a brand gives scope like %b% AND itemclasses.fbasedataid.id
     * = 42. If it is referenced only by other entities, just the scope condition applies.
     */
    private static List<QFilter> getItemBrandsFilter(IDataModel dataModel, int index) {
        List<QFilter> allList = new ArrayList<>(16);
        QFilter scopeFilter = new QFilter("scope", "like", "%b%");
        Object itemClassId = getF7PKValue(dataModel, "itemclass", index);
        if (!CommonUtils.isNull(itemClassId)) {
            boolean isReferenced = BaseDataRefrenceHelper
                .isRefrenced("mdr_item_class", itemClassId);
            if (isReferenced) {
                List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper
                    .getAllRefs("mdr_item_class", itemClassId);
                // Breaks at the first brand reference, so the class condition is added only once.
                for (BaseDataRefenceKey bdr : allRefs) {
                    String refEntityKey = bdr.getRefEntityKey();
                    if ("mdr_item_brand".equals(refEntityKey)) {
                        scopeFilter.and(new QFilter("itemclasses.fbasedataid.id", "=", itemClassId));
                        break;
                    }
                }
            }
        }
        allList.add(scopeFilter);
        return allList;
    }
    
    /**
     * Takes the customer-group standard from the ocdbd_channel_std_apply record with id 1. If that
     * record is missing, 0 is used, so only type A groups with standard 0 match.
     */
    private static void setChannelGroupFilter(ListShowParameter formShowParameter) {
        QFilter filter = new QFilter("id", "=", 1L);
        DynamicObject standardApply =
            ORM.create().queryOne("ocdbd_channel_std_apply", filter.toArray());
        long groupStandardPK = 0;
        if (standardApply != null) {
            DynamicObject standardObj = standardApply.getDynamicObject("classstandardid");
            groupStandardPK = Long.parseLong(standardObj.get("id")
                .toString());
        }
        formShowParameter.setCustomParam("groupStandard", groupStandardPK);
        QFilter standardFilter = new QFilter("classstandard", "=", groupStandardPK);
        standardFilter.and(new QFilter("classstype", "=", "A"));
        formShowParameter.getListFilterParameter()
            .getQFilters()
            .add(standardFilter);
    }
    
    /**
     * Returns the id of the selected base data at the given row, or null when nothing is selected.
     */
    private static Object getF7PKValue(IDataModel dataModel, String f7Name, int i) {
        DynamicObject val = getF7Value(dataModel, f7Name, i);
        return val == null ? null : val.get("id");
    }
    
    private static Object getF7PKValue(IDataModel dataModel, String f7Name) {
        DynamicObject val = getF7Value(dataModel, f7Name);
        return val == null ? null : val.get("id");
    }
    
    /**
     * A negative index reads the header field instead of an entry row. Any value that is not a
     * DynamicObject, null included, yields null, so callers can treat null as no selection.
     */
    private static DynamicObject getF7Value(IDataModel dataModel, String f7Name, int i) {
        Object value = i >= 0 ? dataModel.getValue(f7Name, i) : dataModel.getValue(f7Name);
        return value instanceof DynamicObject ? (DynamicObject)value : null;
    }
    
    private static DynamicObject getF7Value(IDataModel dataModel, String f7Name) {
        Object value = dataModel.getValue(f7Name);
        return value instanceof DynamicObject ? (DynamicObject)value : null;
    }
    
    /**
     * The saleorg and salechannel lookups are never blocked, because they are the fields the user
     * must fill first. For other fields both checks run, so both tips can be shown and both set
     * the cancel flag.
     */
    private static boolean checkSaleOrgAndSaleChannel(BeforeF7SelectEvent e, IDataModel dataModel, IFormView formView) {
        boolean isCancel = false;
        String key = e.getProperty().getName();
        if ("saleorg".equals(key) || "salechannel".equals(key)) {
            return isCancel;
        }
        
        if (getF7Value(dataModel, "saleorg") == null) {
            isCancel = true;
            e.setCancel(true);
            formView.showTipNotification(
                ResManager.loadKDString("请先选择销售组织。", "SaleControlF7Util_0", "occ-ocdbd-formplugin"));
        }
        if ("B".equals(dataModel.getValue("supplyrelation")) && getF7Value(dataModel, "salechannel") == null) {
            isCancel = true;
            e.setCancel(true);
            formView.showTipNotification(
                ResManager.loadKDString("请先选择销售渠道。", "SaleControlF7Util_1", "occ-ocdbd-formplugin"));
        }
        
        return isCancel;
    }
}
