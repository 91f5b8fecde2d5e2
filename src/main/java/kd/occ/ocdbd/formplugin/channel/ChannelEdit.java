/*
 * Drives the channel edit form by keeping fields, control states and two classification entry
 * lists consistent as the record is loaded, created, edited and saved. On load, on new, and after
 * save or submit, reBuildChannelClassEntity adds a channelclassentity row for each missing
 * classification standard and rebuilds the channelclassentity1 mirror from those rows. After
 * binding, the relation handlers run with isOnlySetControl true, so they only set enable, visible
 * and must-input states. When a field changes, propertyChanged sends it to the same handlers with
 * false, and they also overwrite dependent values. beforeF7Select narrows lookup lists, and
 * channelClass1Changed copies edits made in the mirror back to the source entry.
 */
package kd.occ.ocdbd.formplugin.channel;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.common.enums.channel.ChannelProperty;
import kd.occ.ocbase.common.enums.channel.ChannelTypeId;
import kd.occ.ocbase.common.enums.channel.SaleControlMode;
import kd.occ.ocbase.common.enums.channel.SystemPresetChannelFuction;
import kd.occ.ocbase.common.helper.CUserHelper;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.status.PhoneType;
import kd.occ.ocbase.common.util.ChannelUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.ValidateUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;
import kd.occ.ocdbd.business.handle.ChannelHandler;

/**
 * 渠道编辑插件
 */
public class ChannelEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

    /**
     * 门店信息的控制key
     */
    private static final String KEY_STORE_PANELAP = "storepanelap";

    /**
     * Passes false so that a classification preset from the form parameter is never applied to a
     * record that already exists.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        reBuildChannelClassEntity(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Passes true, so a classification passed in through the list's custom parameter can
        // prefill the matching standard row of a new record.
        reBuildChannelClassEntity(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Every handler here gets true, so opening a saved record only sets control states and
        // never overwrites stored values. Channel type runs before channel property because the
        // DIRECT_CHANNEL branch of the property handler reads channeltype to decide whether
        // customer is required.
        super.afterBindData(e);
        handlerChannelTypeRelationChange(true);
        handlerChannelPropertyRelationChange(true);
        handlerPartnerRelationChange(true);
        handlerIsStoreChange(true);
        handlerIsDeliveryOneCityChange(true);
        autoSetSaleOrgCaption();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the F7 listener for each listed field. Fields with no case in
        // beforeF7Select, such as partner, open their lookup without any extra filter.
        this.addF7Listener(this, "channeltype", "salechannel", "orderchannel", "rebatechannel", "businesschannel",
                "pricechannel", "balancechannel", "paychannel", "legalchannel", "companychannel", "parent", "channelclass1",
                "channelfunctions", "partner", "saleorg", "saleorginfonum", "department", "saler");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e, String key) {
        super.propertyChanged(e, key);
        this.triggerChangeEvent = true;
        // Taken from the first change in the set. Only the department and saler cases use it, to
        // address an entry row.
        int row = e.getChangeSet()[0].getRowIndex();
        switch (key) {
            case "saleorg":
                // Runs the business-group handler first, which may set salechannel. A non-null
                // organisation then also appends a slaeorginfo row; clearing the field adds no
                // row.
                handlerBizGroupChange(false);
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    Long orgID = newValue.getLong("id");
                    fillSaleOrgInfo(orgID);
                }
                break;
            case "channeltype":
                handlerChannelTypeRelationChange(false);
                autoSetSaleOrgCaption();
                break;
            case "channelproperty":
                handlerChannelPropertyRelationChange(false);
                break;
            case "partner":
                handlerPartnerRelationChange(false);
                break;
            case "name":
                handlerNameChange(false);
                break;
            case "isstore":
                handlerIsStoreChange(false);
                break;
            case "isdeliveryonecity":
                handlerIsDeliveryOneCityChange(false);
                break;
            case "phone":
                phoneChanged(e);
                break;
            case "department":
                // Clears saler only when a department was already set. Choosing a first department
                // therefore keeps a saler that was picked before it.
                if (e.getChangeSet()[0].getOldValue() != null) {
                    this.setValue("saler", null, row, false);
                }
                break;
            case "saler":
                // A saler picked while department is empty fills department from the first
                // entryentity row of that user whose ispartjob is false. Part-time rows are
                // skipped, so if every row is part-time, department stays empty.
                if (e.getChangeSet()[0].getNewValue() != null && this.getF7Value("department", row) == null) {
                    DynamicObjectCollection userEntryCol = ((DynamicObject) e.getChangeSet()[0].getNewValue()).getDynamicObjectCollection("entryentity");
                    for (DynamicObject userEntry : userEntryCol) {
                        if (userEntry.getBoolean("ispartjob")) {
                            continue;
                        }
                        this.setValue("department", DynamicObjectUtils.getDynamicObjectLPkValue(userEntry, "dpt"), row, false);
                        break;
                    }
                }
                break;
            case "parent":

                // Only indirect and mixed channels copy the new parent into salechannel. Clearing
                // parent, or any other property, leaves salechannel as it is.
                ChannelProperty channelProperty = ChannelProperty.ChannelProperty(this.getStringValue("channelproperty"));
                if (channelProperty != null) {
                    switch (channelProperty) {
                        case INDIRECT_CHANNEL:
                        case MIX_CHANNEL:
                            DynamicObject newParent = (DynamicObject) e.getChangeSet()[0].getNewValue();
                            if (newParent != null) {
                                setValue("salechannel", newParent);
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case "channelclass1":
                channelClass1Changed(e);
                break;
            default:
                this.triggerChangeEvent = true;
                break;
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After save or submit, standards added since loading get rows, and the mirror entry is
        // refreshed. Resetting the changed flag afterwards stops that rebuild from marking the
        // just-saved form as dirty.
        switch (((AbstractOperate) e.getSource()).getOperateKey()) {
            case "submit":
            case "save":
                reBuildChannelClassEntity(false);
                this.getView().updateView("channelclassentity1");
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The cast result is used only by the channelclass1 case, which sets list parameters on it
        // directly.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (key) {
            case "salechannel":
                // Starts from ChannelUtil's sale-channel filter, built from the current entity and
                // channel property. The current user's authorised channels are then added only
                // when the page cache enables that restriction.
                F7Utils.addF7Filter(evt, ChannelUtil.getSaleChannelFilter(this.getModel().getDataEntity(), ChannelProperty.ChannelProperty(this.getStringValue("channelproperty"))));
                addCUserFilter2Channel(evt);
                break;
            case "orderchannel":
                // Order channels are limited to channels having the STORAGE preset function,
                // within the authorised channels. The current channel's id is passed along through
                // addChannelF7FilterIncludeSelf.
                addChannelF7FilterIncludeSelf(evt, new QFilter("channelfunctions.fbasedataid.id", "=", SystemPresetChannelFuction.STORAGE.toLong()), CUserHelper.getAuthorizedChannelFilterFromPageCache(this.getView()));
                break;
            case "balancechannel":
            case "paychannel":
            case "rebatechannel":
            case "businesschannel":
            case "pricechannel":
                // These five settlement-type lookups share one filter: channels having the BALANCE
                // preset function, within the authorised channels.
                addChannelF7FilterIncludeSelf(evt, new QFilter("channelfunctions.fbasedataid.id", "=", SystemPresetChannelFuction.BALANCE.toLong()), CUserHelper.getAuthorizedChannelFilterFromPageCache(this.getView()));
                break;
            case "legalchannel":
                addChannelF7FilterIncludeSelf(evt, CUserHelper.getAuthorizedChannelFilterFromPageCache(this.getView()));
                break;
            case "companychannel":
            case "parent":
                // Excludes the record itself once it has an id greater than zero. An unsaved
                // record skips this filter.
                Object channelId = this.getModel().getDataEntity().get("id");
                if (channelId != null && Long.parseLong(channelId.toString()) > 0) {
                    F7Utils.addF7Filter(evt, new QFilter("id", "!=", channelId));
                }
                // Also excludes every channel whose longid begins with this record's longid. For
                // example, with longid "X", rows with longid "X" or "X" followed by more
                // characters are hidden, which stops the record from picking itself or something
                // under it as parent.
                String longId = getStringValue("longid");
                if (StringUtils.isNotEmpty(longId)) {
                    F7Utils.addF7Filter(evt, new QFilter("longid", "not like", longId + "%"));
                }
                addCUserFilter2Channel(evt);
                break;
            case "channelclass1":
                // 选择标准了才能填写分类
                Object classStandardObj = this.getModel().getValue("classstandard1", evt.getRow());
                if (classStandardObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分类标准！", "ChannelEdit_0", "occ-ocdbd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                Object standardId = ((DynamicObject) classStandardObj).get("id");
                // Single-select list restricted to classes of this row's standard and to
                // classstype "A". The standard id is also passed as the groupStandard custom
                // parameter.
                listShowParameter.setCustomParam("groupStandard", standardId);
                listShowParameter.setMultiSelect(false);
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("classstandard", "=", standardId));// 添加渠道分类分类标准过滤
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("classstype", "=", "A"));// 只选A类渠道分类
                break;
            case "channelfunctions":
                F7Utils.addF7Filter(evt, new QFilter("enable", "=", Boolean.TRUE));
                break;
            case "saleorg":
                F7Utils.addF7Filter(evt, F7Utils.getSaleOrgFitler());
                break;
            case "saleorginfonum":
                F7Utils.addF7Filter(evt, F7Utils.getSaleOrgFitler());
                break;
            case "department":
                // Department and saler share the same organisation-user lookup setup. Saler is
                // narrowed further below when a department is already chosen.
                F7Utils.setOrgUserF7IncludeAllSub(evt);
                break;
            case "saler":
                F7Utils.setOrgUserF7IncludeAllSub(evt);
                // With a department set, only users who have an entryentity row with that dpt are
                // offered. When no user matches, the always-false filter yields an empty list
                // instead of leaving the lookup unfiltered.
                Object departmentId = getF7PKValue("department", evt.getRow());
                if (departmentId != null) {
                    DynamicObjectCollection result = QueryServiceHelper.query("bos_user", "id", new QFilter(String.join(".", "entryentity", "dpt"), "=", departmentId).toArray());
                    if (CollectionUtils.isEmpty(result)) {
                        F7Utils.addF7Filter(evt, F7Utils.getEveFalseFilter());
                    } else {
                        F7Utils.addF7Filter(evt, new QFilter("id", "in", result.stream().map(r -> r.getLong("id")).collect(Collectors.toSet())));
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reads the current record's id and hands it to F7Utils.addF7FilterIncludeSelf together with
     * the given filters.
     */
    private void addChannelF7FilterIncludeSelf(final BeforeF7SelectEvent evt, final QFilter... qfilters) {
        long channelId = this.getModel().getDataEntity().getLong("id");
        F7Utils.addF7FilterIncludeSelf(evt, channelId, qfilters);
    }

    /**
     * Applies the authorised-channel filter only when the page cache says channels are filtered by
     * the current user.
     */
    private void addCUserFilter2Channel(BeforeF7SelectEvent evt) {
        if (CUserHelper.isChannelFilterByCUserFromPageCache(this.getView())) {
            F7Utils.addF7Filter(evt, CUserHelper.getAuthorizedChannelFilterFromPageCache(this.getView()));
        }
    }

    /**
     * 如果手机号码输入无效则提示并恢复原值
     */
    private void phoneChanged(PropertyChangedArgs e) {
        // An empty phone is accepted without validation. An invalid number shows the check message
        // and writes back the old value. If that old value is non-empty it is validated again on
        // the next change, and if it was empty it is skipped.
        String phone = this.getTextFieldValue("phone");
        if (StringUtils.isNotEmpty(phone)) {
            CheckResult check = ValidateUtils.validPhoneNum(PhoneType.ALL, phone);
            if (!check.isSuccess()) {
                this.getView().showTipNotification(check.getMsg());
                Object oldValue = e.getChangeSet()[0].getOldValue();
                this.setValue("phone", oldValue);
            }
        }

    }

    /**
     * 店铺信息的控制
     */
    private void handlerIsStoreChange(boolean isOnlySetControl) {
        // Panel visibility always follows isstore. Only a user change that turns isstore off
        // resets the store fields: the flags go to false, deliverymile to zero, and both work
        // times to -1.
        boolean isStore = this.getBooleanValue("isstore");
        if (isStore) {
            this.setVisible(KEY_STORE_PANELAP);
        } else {
            this.setDisVisible(KEY_STORE_PANELAP);
        }
        if (!isOnlySetControl) {
            if (!isStore) {

                this.setValue("isonlinestore", Boolean.FALSE);
                this.setValue("isdefaultstore", Boolean.FALSE);
                this.setValue("isfetchbyself", Boolean.FALSE);
                this.setValue("isdeliverybystore", Boolean.FALSE);
                this.setValue("isdeliveryonecity", Boolean.FALSE);
                this.setValue("deliverymile", BigDecimal.ZERO);
                this.setValue("beginstoreworktime", BigDecimal.valueOf(-1));
                this.setValue("endstoreworktime", BigDecimal.valueOf(-1));
            }
        }
    }

    /**
     * deliverymile is editable only while isdeliveryonecity is on. When the user turns that flag
     * off, deliverymile is also reset to zero.
     */
    private void handlerIsDeliveryOneCityChange(boolean isOnlySetControl) {
        boolean isDeliveryOneCity = this.getBooleanValue("isdeliveryonecity");
        if (isDeliveryOneCity) {
            this.setEnable("deliverymile");
        } else {
            this.setUnEnable("deliverymile");
        }
        if (!isOnlySetControl) {
            if (!isDeliveryOneCity) {
                this.setValue("deliverymile", BigDecimal.ZERO);
            }
        }

    }

    /**
     * 处理渠道名称的变化
     */
    private void handlerNameChange(boolean isOnlySetControl) {
        // All work here happens only on a user change. Partner matching by name applies only to
        // new records, while simplepinyin is recomputed for new and existing records alike.
        if (!isOnlySetControl) {
            String name = this.getStringValue("name");
            if (DynamicObjectUtils.isNewCreate(this.getModel().getDataEntity())) {
                if (StringUtils.isEmpty(name)) {
                    // On a new record, an empty name clears both partner and customer.
                    this.setValueLinkByPartner(null, true);
                } else {
                    // Name lookup runs only while no partner is chosen, so renaming never replaces
                    // a partner the user already picked.
                    DynamicObject partner = this.getF7Value("partner");
                    if (partner == null) {
                        // Uses the isinnerorg flag in the query. No match clears the links,
                        // exactly one match links that partner, and two or more matches show a
                        // warning and also clear the links.
                        DynamicObjectCollection sameNamePartners = ChannelHandler.querySameNameParter2Channel(name, this.getBooleanValue("isinnerorg"));
                        if (CollectionUtils.isEmpty(sameNamePartners)) {
                            this.setValueLinkByPartner(null, true);
                        } else if (sameNamePartners.size() == 1) {
                            DynamicObject sameNamePartner = sameNamePartners.get(0);
                            this.setValueLinkByPartner(sameNamePartner, true);
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("存在相同名称的商务伙伴，请确认是否同一个企业!", "ChannelEdit_1", "occ-ocdbd-formplugin", new Object[0]));
                            this.setValueLinkByPartner(null, true);
                        }
                    }
                }

            }
            // Reads the name again from the model. An empty or null name gives an empty
            // simplepinyin; otherwise simplepinyin becomes the first-letter spelling that
            // UserOperationUtils derives from the name.
            Object nameObj = this.getModel().getValue("name");
            if (kd.occ.ocbase.common.util.StringUtils.isNull(nameObj)) {
                this.setValue("simplepinyin", "");
            } else {
                name = nameObj.toString();
                String simplePinyin = UserOperationUtils.getFirstSpellByName(name);
                this.getModel().setValue("simplepinyin", simplePinyin);
            }
        }
    }

    /**
     * 将商务伙伴里影响本实体的栏目进行赋值
     */
    private void setValueLinkByPartner(DynamicObject partner, boolean isSetPartner) {
        // With isSetPartner true, writes the partner id, or null when partner is null.
        if (isSetPartner) {
            this.setValue("partner", partner == null ? null : partner.get("id"), false);
        }
        // For a partner, its internal_company, when present, is copied to saleorg. customer is set
        // to the bd_customer whose bizpartner is this partner. If no such customer with an id
        // above zero exists, the current customer is kept. A null partner clears customer.
        if (partner != null) {
            Object company = partner.get("internal_company");
            if (company != null) {
                this.setValue("saleorg", company, false);
            }
            DynamicObject bdCustomer = QueryServiceHelper.queryOne("bd_customer", "id", new QFilter("bizpartner", "=", partner.get("id")).toArray());
            if (bdCustomer != null && bdCustomer.getLong("id") > 0) {
                this.setValue("customer", bdCustomer.get("id"));
            }
        } else {
            this.setValue("customer", null);
        }
    }

    /**
     * 处理与商务伙伴的关系变化
     */
    private void handlerPartnerRelationChange(boolean isOnlySetControl) {
        // Runs only on user changes to new records. It passes isSetPartner false because partner
        // is the field that just changed.
        if (!isOnlySetControl) {
            if (DynamicObjectUtils.isNewCreate(this.getModel().getDataEntity())) {
                DynamicObject partner = this.getF7Value("partner");
                this.setValueLinkByPartner(partner, false);
            }
        }
    }

    /**
     * 渠道性质的变化
     */
    private void handlerChannelPropertyRelationChange(boolean isOnlySetControl) {
        // A null or unknown property disables customer and salechannel and makes customer
        // optional. Both are cleared on a user change.
        ChannelProperty customerProperty = ChannelProperty.ChannelProperty(this.getStringValue("channelproperty"));
        if (customerProperty == null) {
            this.setUnEnable("customer");
            this.setMustInput("customer", false);
            this.setUnEnable("salechannel");
            if (!isOnlySetControl) {
                this.setValue("customer", null);
                this.setValue("salechannel", null);
            }
        } else {
            switch (customerProperty) {
                case INDIRECT_CHANNEL:// 间接
                    this.setUnEnable("customer");
                    this.setMustInput("customer", false);
                    this.setEnable("salechannel");
                    // Indirect channels have no customer, so both fields are cleared. The order
                    // bill type is then re-derived for the new property.
                    if (!isOnlySetControl) {
                        this.setValue("customer", null);
                        this.setValue("salechannel", null);
                        handlerOrderBillType();
                    }
                    break;
                case MIX_CHANNEL:// 混合
                    this.setEnable("customer");
                    this.setMustInput("customer", true);
                    this.setEnable("salechannel");
                    // Mixed channels keep the current customer and require one; only salechannel
                    // is cleared.
                    if (!isOnlySetControl) {
                        this.setValue("salechannel", null);
                    }
                    break;
                case DIRECT_CHANNEL:// 直接
                    this.setEnable("customer");
                    // 客户是否必填跟着渠道类型走
                    DynamicObject channeltype = this.getF7Value("channeltype");
                    ChannelTypeId channelTypeId = channeltype == null ? null : ChannelTypeId.ChannelTypeId(channeltype.getString("typeid"));
                    if (channelTypeId == null) {
                        this.setMustInput("customer", true);
                    } else {
                        switch (channelTypeId) {
                            case NEIBUZUZHI:// 内部组织
                            case QITA:// 其它
                                this.setMustInput("customer", false);
                                break;
                            default:
                                this.setMustInput("customer", true);
                                break;
                        }
                    }
                    // Direct channels cannot pick a sale channel, so salechannel is disabled. On a
                    // user change it is cleared and the order bill type is re-derived.
                    this.setUnEnable("salechannel");
                    if (!isOnlySetControl) {
                        this.setValue("salechannel", null);
                        handlerOrderBillType();
                    }
                    break;
                case INNER_ORG:// 内部组织
                    // 客户非必填
                    this.setUnEnable("customer");
                    this.setMustInput("customer", false);
                    this.setUnEnable("salechannel");
                    if (!isOnlySetControl) {
                        this.setValue("customer", null);
                        this.setValue("salechannel", null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Applies only to direct and mixed channels. A sale org with an id above zero sets salechannel
     * to ChannelUtil's default order customer for it. With no default, salechannel is left
     * unchanged.
     */
    private void handlerBizGroupChange(final boolean isOnlySetControl) {
        ChannelProperty customerProperty = ChannelProperty.ChannelProperty(this.getStringValue("channelproperty"));
        if (ChannelProperty.DIRECT_CHANNEL == customerProperty || ChannelProperty.MIX_CHANNEL == customerProperty) {
            DynamicObject bizGroup = this.getF7Value("saleorg");
            if (bizGroup != null && bizGroup.getLong("id") > 0) {
                DynamicObject channel = ChannelUtil.getDefaultOrderCustomer(bizGroup.getLong("id"));
                if (channel != null) {
                    this.setValue("salechannel", channel.getLong("id"));
                }
            }
        }
    }

    /**
     * 渠道类型的变化
     */
    private void handlerChannelTypeRelationChange(boolean isOnlySetControl) {
        // With no channel type, legal channel is locked and channel property is opened. On a user
        // change the dependent fields are cleared.
        DynamicObject channeltype = this.getF7Value("channeltype");
        if (channeltype == null) {
            this.setUnEnable("legalchannel");
            this.setEnable("channelproperty");
            if (!isOnlySetControl) {
                this.setValue("legalchannel", null);
                this.setValue("isinnerorg", Boolean.FALSE);
                this.setValue("isstore", Boolean.FALSE);
                this.setValue("channelfunctions", null);
                this.setValue("salecontrolmode", null);
            }
        } else {
            ChannelTypeId channelTypeId = ChannelTypeId.ChannelTypeId(channeltype.getString("typeid"));
            boolean isstore = channeltype.getBoolean("isstore");
            boolean isinsideorg = channeltype.getBoolean("isinsideorg");
            // Copies the type's inside-org and store flags onto the record before the per-type
            // rules below. An unrecognised typeid applies these flags but leaves the control
            // states as they were.
            if (!isOnlySetControl) {
                this.setValue("isinnerorg", isinsideorg);
                this.setValue("isstore", isstore);
            }
            if (channelTypeId != null) {
                switch (channelTypeId) {
                    case NEIBUZUZHI:// 内部组织
                        this.setUnEnable("legalchannel");
                        this.setUnEnable("channelproperty");
                        if (!isOnlySetControl) {
                            // For new records, partner and customer links are also cleared. Unlike
                            // most store types, this branch does not re-derive the order bill
                            // type.
                            this.setLegalCustomer2this();
                            this.setValue("salecontrolmode", SaleControlMode.BUGUANXIAOLIANG);// 不管销量
                            this.setValue("channelproperty", ChannelProperty.DIRECT_CHANNEL);
                            if (DynamicObjectUtils.isNewCreate(this.getModel().getDataEntity())) {
                                this.setValueLinkByPartner(null, true);
                            }
                        }
                        break;
                    case WANGDIAN:// 直营网点
                    case QITA:// 其它
                        this.setUnEnable("legalchannel");
                        this.setUnEnable("channelproperty");
                        if (!isOnlySetControl) {
                            this.setLegalCustomer2this();
                            this.setValue("salecontrolmode", SaleControlMode.BUGUANXIAOLIANG); // 不管销量
                            this.setValue("channelproperty", ChannelProperty.DIRECT_CHANNEL);
                        }
                        break;
                    case FENXIAOSHANG:// 分销商
                        this.setUnEnable("legalchannel");
                        this.setEnable("channelproperty");
                        if (!isOnlySetControl) {
                            this.setLegalCustomer2this();
                            // Channel property stays editable for this type and is not
                            // overwritten. handlerOrderBillType therefore uses whatever property
                            // the record already has.
                            this.setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.values()));
                            this.setValue("salecontrolmode", SaleControlMode.BUGUANXIAOLIANG); // 不管销量
                            this.handlerOrderBillType();
                        }
                        break;
                    case FENXIAOMENDIAN:// 分销门店
                        this.setEnable("legalchannel");
                        this.setEnable("channelproperty");
                        if (!isOnlySetControl) {
                            // This type, unlike the others, gets only the PURCHASE and STORAGE
                            // functions. It also leaves legalchannel editable and not overwritten.
                            this.setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.PURCHASE, SystemPresetChannelFuction.STORAGE));
                            this.setValue("salecontrolmode", SaleControlMode.XIAOLIANGKAIDAN);// 销量开单
                        }
                        break;
                    case FENXIAOSHANGJIANMENDIAN:// 分销商兼门店
                        this.setUnEnable("legalchannel");
                        this.setEnable("channelproperty");
                        if (!isOnlySetControl) {
                            this.setLegalCustomer2this();
                            this.setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.values()));
                            this.setValue("salecontrolmode", SaleControlMode.XIAOLIANGKAIDAN);// 销量开单
                            this.handlerOrderBillType();
                        }
                        break;
                    case ZHIYINGMENDIAN_DULIHESUAN:// 直营门店：独立核算
                    case JIAMENGMENDIAN_DULIHESUAN:// 加盟门店：独立核算
                        this.setUnEnable("legalchannel");
                        this.setUnEnable("channelproperty");
                        if (!isOnlySetControl) {
                            this.setLegalCustomer2this();
                            this.setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.values()));
                            this.setValue("salecontrolmode", SaleControlMode.POS_SHOUYIN);// POS收银
                            // Channel property is set to direct before handlerOrderBillType runs.
                            // That order makes the derivation see DIRECT_CHANNEL and set the store
                            // order bill type.
                            this.setValue("channelproperty", ChannelProperty.DIRECT_CHANNEL);
                            this.handlerOrderBillType();
                        }
                        break;
                    case ZHIYINGMENDIAN_FEIDULIHESUAN:// 直营门店：非独立核算
                        this.setEnable("legalchannel");
                        this.setUnEnable("channelproperty");
                        if (!isOnlySetControl) {
                            // Legal channel stays editable here, so it is not overwritten with the
                            // record itself.
                            this.setValue("salecontrolmode", SaleControlMode.POS_SHOUYIN);// POS收银
                            this.setValue("channelproperty", ChannelProperty.DIRECT_CHANNEL);
                            this.setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.values()));
                            this.handlerOrderBillType();
                        }
                        break;
                    case JIAMENGMENDIAN_FEIDULIHESUAN:// 客户类型-加盟门店：非独立核算
                        this.setEnable("legalchannel");
                        this.setUnEnable("channelproperty");
                        if (!isOnlySetControl) {
                            this.setValue("channelfunctions", ChannelUtil.getCustomerFunctionIds(SystemPresetChannelFuction.values()));
                            this.setValue("salecontrolmode", SaleControlMode.POS_SHOUYIN);// POS收银
                            this.setValue("channelproperty", ChannelProperty.DIRECT_CHANNEL);
                            this.handlerOrderBillType();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 设置订单类型
     */
    private void handlerOrderBillType() {
        // Maps channel type and property to a preset order bill type id. For example, a
        // FENXIAOSHANGJIANMENDIAN type with an indirect property gets 100004, and with a direct
        // property gets 100000. Mixed or empty properties, and types not listed, leave
        // orderbilltype unchanged.
        DynamicObject customertype = this.getF7Value("channeltype");
        if (customertype != null) {
            ChannelTypeId customerTypeId = ChannelTypeId.ChannelTypeId(customertype.getString("typeid"));
            ChannelProperty customerProperty = ChannelProperty.ChannelProperty(this.getStringValue("channelproperty"));
            if (customerTypeId != null) {
                switch (customerTypeId) {
                    case FENXIAOSHANG:// 分销商
                    case FENXIAOSHANGJIANMENDIAN:
                        if (customerProperty == ChannelProperty.DIRECT_CHANNEL) {
                            this.setValue("orderbilltype", 100000L);
                        } else if (customerProperty == ChannelProperty.INDIRECT_CHANNEL) {
                            this.setValue("orderbilltype", 100004L);
                        }
                        break;
                    case ZHIYINGMENDIAN_DULIHESUAN:// 直营门店：独立核算
                    case JIAMENGMENDIAN_DULIHESUAN:// 加盟门店：独立核算
                    case ZHIYINGMENDIAN_FEIDULIHESUAN:// 直营门店：非独立核算
                    case JIAMENGMENDIAN_FEIDULIHESUAN:// 客户类型-加盟门店：非独立核算
                        // The four store types set an order bill type only for direct channels.
                        // Callers set the property to direct first.
                        if (customerProperty == ChannelProperty.DIRECT_CHANNEL) {
                            this.setValue("orderbilltype", 100001L);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * 设置所属销售组织的文字描述
     */
    private void autoSetSaleOrgCaption() {
        // The default caption is resource ChannelEdit_2. Three channel types switch it to
        // ChannelEdit_3. The caption is written only for the zh_CN locale.
        String saleOrgCaption = ResManager.loadKDString("所属销售组织", "ChannelEdit_2", "occ-ocdbd-formplugin", new Object[0]);
        DynamicObject channelType = this.getF7Value("channeltype");
        if (channelType != null) {
            ChannelTypeId customerTypeId = ChannelTypeId.ChannelTypeId(channelType.getString("typeid"));
            if (customerTypeId != null) {
                switch (customerTypeId) {
                    case ZHIYINGMENDIAN_DULIHESUAN:
                    case JIAMENGMENDIAN_DULIHESUAN:
                    case WANGDIAN:
                        saleOrgCaption = ResManager.loadKDString("对应销售组织", "ChannelEdit_3", "occ-ocdbd-formplugin", new Object[0]);
                        break;
                    default:
                        break;
                }
            }
        }
        ((FieldEdit) getView().getControl("saleorg")).setCaption(new LocaleString(Lang.zh_CN.toString(), saleOrgCaption));
    }

    /**
     * Does nothing unless createorg is set and at least one enabled standard is visible to that
     * org through the base-data filter. In that case channelclassentity1 is also left untouched.
     */
    private void reBuildChannelClassEntity(boolean isCreateNew) {

        Object createOrg = this.getF7PKValue("createorg");
        if (createOrg != null) {
            DynamicObjectCollection channelClassStandardCol = QueryServiceHelper.query("ocdbd_channel_standard", "id", new QFilter[] { F7Utils.getEnableFilter(),
                    BaseDataServiceHelper.getBaseDataFilter("ocdbd_channel_standard", Long.valueOf(Long.parseLong(createOrg.toString()))) });
            if (!CollectionUtils.isEmpty(channelClassStandardCol)) {
                // Starts from every visible standard and then removes those that already have a
                // row, so each rebuild adds rows only for missing standards and creates no
                // duplicates. The rows are added in set iteration order, which is unspecified.
                Set<Object> channelClassStandardIdSet = channelClassStandardCol.stream().map(r -> r.get("id")).collect(Collectors.toSet());
                DynamicObjectCollection channelClassEntries = this.getModel().getDataEntity().getDynamicObjectCollection("channelclassentity");
                for (DynamicObject channelClass : channelClassEntries) {
                    if (channelClass.getDynamicObject("classstandard") != null) {
                        channelClassStandardIdSet.remove(channelClass.getDynamicObject("classstandard").get("id"));
                    }
                }
                // The list may pass a classification id. Null or the string "0" means none was
                // passed, and any other value is loaded as a channel class.
                Object channelClassId = this.getView().getFormShowParameter().getCustomParam(ChannelList.CUSTOMPARAM_CUSTOMERGROUPID);
                DynamicObject channelClass = null;
                if (channelClassId != null && !"0".equals(channelClassId)) {
                    channelClass = BusinessDataServiceHelper.loadSingle(Long.valueOf(channelClassId.toString()), "ocdbd_channel_class");
                }

                for (Object channelClassStandardId : channelClassStandardIdSet) {
                    DynamicObject channelClassEntry = new DynamicObject(channelClassEntries.getDynamicObjectType());
                    boolean isChannelClassStandardIdEqual = false;
                    long channelClassIdL = 0;
                    if (channelClass != null) {
                        channelClassIdL = DynamicObjectUtils.getPkValue(channelClass);
                        // The preset class is used only for the row of its own standard, and only
                        // when isCreateNew is true. Every other new row gets just its standard.
                        isChannelClassStandardIdEqual = DynamicObjectUtils.getDynamicObjectLPkValue(channelClass, "classstandard") == (long) channelClassStandardId;
                    }
                    if (isCreateNew && isChannelClassStandardIdEqual) {
                        DynamicObjectUtils.copyDynamicObjectLPkValue(channelClass, "classstandard", channelClassEntry, "classstandard");
                        DynamicObjectUtils.setDynamicObjectLPkValue(channelClassEntry, "channelclass", channelClassIdL);
                    } else {
                        DynamicObjectUtils.setDynamicObjectLPkValue(channelClassEntry, "classstandard", (Long) channelClassStandardId);
                    }
                    channelClassEntries.add(channelClassEntry);
                }
                Object[] classStandardsArray = channelClassEntries.toArray();
                // Resolves the references for all rows, old and new, so the standard and class
                // objects read below are filled in.
                BusinessDataServiceHelper.loadRefence(classStandardsArray, channelClassEntries.getDynamicObjectType());
                // The mirror entry is emptied and rebuilt from scratch on each call. Each mirror
                // row reuses the source row's id, which channelClass1Changed relies on to find the
                // matching row.
                this.getModel().deleteEntryData("channelclassentity1");
                DynamicObjectCollection channelClassEntries1 = this.getModel().getDataEntity().getDynamicObjectCollection("channelclassentity1");
                for (DynamicObject channelClassEntry : this.getModel().getDataEntity(true).getDynamicObjectCollection("channelclassentity")) {
                    // 该分类标准下只展示A类的渠道分类
                    if (DynamicObjectUtils.getDynamicObjectLPkValue(channelClassEntry, "classstandard") == 836014120472951808L) {
                        if (channelClassEntry.getDynamicObject("channelclass") == null
                                || "A".equals(channelClassEntry.getDynamicObject("channelclass").getString("classstype"))) {
                            DynamicObject channelClassEntry1 = new DynamicObject(channelClassEntries1.getDynamicObjectType());
                            channelClassEntry1.set("id", channelClassEntry.get("id"));
                            channelClassEntry1.set("classstandard1", channelClassEntry.get("classstandard"));
                            channelClassEntry1.set("channelclass1", channelClassEntry.get("channelclass"));
                            channelClassEntries1.add(channelClassEntry1);
                        }
                    } else {
                        DynamicObject channelClassEntry1 = new DynamicObject(channelClassEntries1.getDynamicObjectType());
                        channelClassEntry1.set("id", channelClassEntry.get("id"));
                        channelClassEntry1.set("classstandard1", channelClassEntry.get("classstandard"));
                        channelClassEntry1.set("channelclass1", channelClassEntry.get("channelclass"));
                        channelClassEntries1.add(channelClassEntry1);
                    }
                }
            }
        }
    }

    /**
     * 设置所属渠道为自身，未保存时清空
     */
    private void setLegalCustomer2this() {
        // A saved record (id above zero) points legalchannel at itself. An unsaved record clears
        // legalchannel.
        long customerId = this.getModel().getDataEntity().getLong("id");
        if (customerId > 0) {
            this.setValue("legalchannel", customerId);
        } else {
            this.setValue("legalchannel", null);
        }
    }

    private void fillSaleOrgInfo(Long orgID) {
        // Appends one slaeorginfo row on each call and sets saleorginfonum on that last row. For
        // example, with two rows, addNew gives three and the value goes to index 2. Choosing the
        // same organisation again adds another row.
        DynamicObjectCollection saleorginfos = this.getModel().getDataEntity(true).getDynamicObjectCollection("slaeorginfo");
        saleorginfos.addNew();
        int rowCount = saleorginfos.getRowCount();
        this.getModel().setValue("saleorginfonum", orgID, rowCount - 1);
        this.getView().updateView("slaeorginfo");
    }

    private void channelClass1Changed(PropertyChangedArgs e) {
        // Copies a class chosen in the mirror back to channelclassentity. Only the first matching
        // row is written; if nothing matches, no row changes.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newChannelClass = e.getChangeSet()[0].getNewValue();
        DynamicObject channelClassEntry1 = this.getModel().getEntryRowEntity("channelclassentity1", rowIndex);
        // Rows that have been saved carry their source row's id, so they are matched by id. seq is
        // 1-based, so seq 3 maps to row index 2.
        if (channelClassEntry1.getLong("id") > 0) {
            for (DynamicObject channelClassEntry : this.getModel().getEntryEntity("channelclassentity")) {
                if (channelClassEntry.getLong("id") == channelClassEntry1.getLong("id")) {
                    this.setValue("channelclass", newChannelClass, channelClassEntry.getInt("seq") - 1, false);
                    break;
                }
            }
        } else if (DynamicObjectUtils.getDynamicObjectLPkValue(channelClassEntry1, "classstandard1") > 0) {
            for (DynamicObject channelClassEntry : this.getModel().getEntryEntity("channelclassentity")) {
                if (DynamicObjectUtils.getDynamicObjectLPkValue(channelClassEntry, "classstandard") == DynamicObjectUtils.getDynamicObjectLPkValue(channelClassEntry1, "classstandard1")) {
                    this.setValue("channelclass", newChannelClass, channelClassEntry.getInt("seq") - 1, false);
                    break;
                }
            }
        }
    }
}
