/*
 * Drives the customer parameters form, which holds one parameter record per sales organization. On
 * open it shows the record of the request's current org. Choosing another sales org looks up that
 * org's record, creates and saves a default one if none exists, and reloads the page on it. Field
 * changes keep the enough, tension and stock-out quantity thresholds chained together and fill
 * default display texts. They also enable, or make required, the fields that depend on the
 * isinvreserve and isallot checkboxes.
 */
package kd.occ.ocdbd.formplugin.params;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.constants.BigDecimalConstants;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.enums.custparam.InventoryMatchType;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.formplugin.base.OcbaseBasePlugin;

public class CustomerParamsEdit extends OcbaseBasePlugin implements BeforeF7SelectListener {

    /**
     * Hooks this class into the F7 selection of saleorgid so that beforeF7Select can filter it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, new String[] { "saleorgid" });
    }

    /**
     * Points the form at the parameter record of the org in the request context; with no record
     * the pk id is null.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter params = (BaseShowParameter)e.getSource();
        Object id = getPkId();
        params.setPkId(id);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Defaults are written straight into the data entity, and the model is then marked
        // unchanged, so opening a record with blank fields does not count as an edit.
        if (StringUtils.isEmpty(getModel().getDataEntity().getString("recusetype"))) {
            getModel().getDataEntity().set("recusetype", "1");
            getModel().setDataChanged(false);
        }

        // Display text defaults apply only when the show type is 1 and the text is blank; a text
        // already entered is kept.
        if ("1".equals(getModel().getDataEntity().getString("enoughshowtype"))
                && StringUtils.isEmpty(getModel().getDataEntity().getString("enoughshowvalue"))) {
            getModel().getDataEntity().set("enoughshowvalue",
                    ResManager.loadKDString("充足", "CustomerParamsEdit_0", "occ-ocdbd-formplugin", new Object[0]));
            getModel().setDataChanged(false);
        }
        if ("1".equals(getModel().getDataEntity().getString("tensionshowtype"))
                && StringUtils.isEmpty(getModel().getDataEntity().getString("tensionshowvalue"))) {
            getModel().getDataEntity().set("tensionshowvalue",
                    ResManager.loadKDString("紧张", "CustomerParamsEdit_1", "occ-ocdbd-formplugin", new Object[0]));
            getModel().setDataChanged(false);
        }
        if ("1".equals(getModel().getDataEntity().getString("stockoutshowtype"))
                && StringUtils.isEmpty(getModel().getDataEntity().getString("stockoutshowvalue"))) {
            getModel().getDataEntity().set("stockoutshowvalue",
                    ResManager.loadKDString("缺货", "CustomerParamsEdit_2", "occ-ocdbd-formplugin", new Object[0]));
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Passing true only sets enable and must-input states from the loaded values without
        // overwriting them; handlerOwnerChange does nothing in this mode.
        super.afterBindData(e);
        handlerOwnerChange(true);
        handlerIsInvreserveChange(true);
        handlerIsAllotChange(true);
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("saleorgid".equals(key)) {
            // Limits selectable sales orgs to the main-org permission filter of the saleorgid
            // property on ocdbd_customer_params.
            F7Utils.addF7Filter(e,
                    PermissionFilterUtil.getMainOrgFilter(
                            (BasedataProp)EntityMetadataCache.getDataEntityType("ocdbd_customer_params")
                                    .getProperty("saleorgid"),
                            "ocdbd_customer_params"));
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        // Skips all cascading while triggerChangeEvent is false. Only the first entry of the
        // change set is read.
        if (!this.triggerChangeEvent) {
            return;
        }
        String key = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (key) {
            case "stockoutshowtype":
                if ("1".equals(newValue)) {
                    setValue("stockoutshowvalue", ResManager.loadKDString("缺货", "CustomerParamsEdit_2",
                            "occ-ocdbd-formplugin", new Object[0]));
                }
                break;

            case "tensionshowtype":
                if ("1".equals(newValue)) {
                    setValue("tensionshowvalue", ResManager.loadKDString("紧张", "CustomerParamsEdit_1",
                            "occ-ocdbd-formplugin", new Object[0]));
                }
                break;

            // The thresholds form a chain: enoughqty matches tensionendqty, and tensionbeginqty
            // matches stockoutqty; with tension off, enoughqty matches stockoutqty directly. A new
            // stock-out quantity therefore moves the tension start if tension is on, else the
            // enough quantity if enough is on.
            case "stockoutqty":
                boolean enableEnough = getBooleanValue("enableenough");
                boolean enableTension = getBooleanValue("enabletension");
                if (enableTension) {
                    setValue("tensionbeginqty", newValue, false);
                } else if (enableEnough) {
                    setValue("enoughqty", getValue("stockoutqty"), false);
                }
                break;

            case "enableenough":
                enableEnough = getBooleanValue("enableenough");
                enableTension = getBooleanValue("enabletension");
                boolean enableStockOut = getBooleanValue("enablestockout");
                // Switching enough on copies the next threshold into enoughqty, tension end first,
                // then stock-out; if that leaves 0 the quantity becomes ONEHUNDRED. Example:
                // tension on with tensionendqty 0 gives enoughqty 0, then ONEHUNDRED. Switching
                // enough off zeroes enoughqty.
                if (enableEnough) {
                    if (enableTension) {
                        setValue("enoughqty", getValue("tensionendqty"), false);
                    } else if (enableStockOut) {
                        setValue("enoughqty", getValue("stockoutqty"), false);
                    }
                    BigDecimal enoughQty = BigDecimalUtil.toBigDecimal(getValue("enoughqty"));
                    if (enoughQty.compareTo(BigDecimal.ZERO) == 0)
                        setValue("enoughqty", BigDecimalConstants.ONEHUNDRED, false);
                } else {
                    setValue("enoughqty", BigDecimal.ZERO, false);
                }
                break;

            case "enabletension":
                enableEnough = getBooleanValue("enableenough");
                enableTension = getBooleanValue("enabletension");
                enableStockOut = getBooleanValue("enablestockout");


                // Turning tension on pulls its end from enoughqty before the zero check, so a
                // nonzero enough quantity is used instead of the ONEHUNDRED fallback.
                if (enableEnough && enableTension) {
                    setValue("tensionendqty", getValue("enoughqty"), false);
                }

                // Turning tension off zeroes both tension bounds, and the stock-out branch below
                // then links stockoutqty to enoughqty. Example: with enough on at 80 and stock-out
                // on, switching tension off sets stockoutqty to 80.
                if (!enableTension) {
                    setValue("tensionbeginqty", BigDecimal.ZERO, false);
                    setValue("tensionendqty", BigDecimal.ZERO, false);
                } else {
                    BigDecimal tensionEndQty = BigDecimalUtil.toBigDecimal(getValue("tensionendqty"));
                    if (tensionEndQty.compareTo(BigDecimal.ZERO) == 0)
                        setValue("tensionendqty", BigDecimalConstants.ONEHUNDRED, false);
                }

                if (enableTension && enableStockOut) {
                    setValue("stockoutqty", getValue("tensionbeginqty"), false);
                } else if (enableEnough && !enableTension && enableStockOut) {
                    setValue("stockoutqty", getValue("enoughqty"), false);
                }

                break;

            case "enablestockout":
                enableEnough = getBooleanValue("enableenough");
                enableTension = getBooleanValue("enabletension");
                enableStockOut = getBooleanValue("enablestockout");
                if (enableTension && enableStockOut) {
                    setValue("stockoutqty", getValue("tensionbeginqty"), false);
                } else if (enableEnough && !enableTension && enableStockOut) {
                    setValue("stockoutqty", getValue("enoughqty"), false);
                }

                // Turning stock-out off leaves stockoutqty at 0; the copy above runs only when
                // stock-out is on.
                if (!enableStockOut) {
                    setValue("stockoutqty", BigDecimal.ZERO, false);
                }

                break;

            case "enoughshowtype":
                if ("1".equals(newValue)) {
                    setValue("enoughshowvalue", ResManager.loadKDString("充足", "CustomerParamsEdit_0",
                            "occ-ocdbd-formplugin", new Object[0]));
                }
                break;

            // A user change to either checkbox also resets its dependent field's value, not only
            // its enable state.
            case "isallot":
                handlerIsAllotChange(false);
                break;

            case "isinvreserve":
                handlerIsInvreserveChange(false);
                break;

            // Both calls resolve the chosen org's record, create a default one when it is missing,
            // and reload the page on it.
            case "saleorgid":
                ownerChange();
                handlerOwnerChange(false);
                break;

            // Editing a threshold pushes the same value to its linked neighbour so the chain stays
            // contiguous.
            case "enoughqty": // 充足量 改变带着变动
                enableEnough = getBooleanValue("enableenough");
                enableTension = getBooleanValue("enabletension");
                enableStockOut = getBooleanValue("enablestockout");
                if (enableEnough && enableTension) {
                    setValue("tensionendqty", newValue, false);
                } else if (enableEnough && !enableTension && enableStockOut) {
                    setValue("stockoutqty", newValue, false);
                }
                break;

            case "tensionbeginqty": // 紧张起始量 改变带着变动
                enableTension = getBooleanValue("enabletension");
                enableStockOut = getBooleanValue("enablestockout");
                if (enableTension && enableStockOut) {
                    setValue("stockoutqty", newValue, false);
                }
                break;
            // enoughqty follows the tension end whenever enough is on.
            case "tensionendqty": // 紧张结束量 改变带着变动
                enableEnough = getBooleanValue("enableenough");

                if (enableEnough) {
                    setValue("enoughqty", newValue, false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the org id of the current request; returns null when that org has no parameter record.
     */
    private Object getPkId() {
        DynamicObject one = getParams(Long.valueOf(RequestContext.get().getOrgId()));
        if (one == null)
            return null;
        return one.get("id");
    }

    /**
     * Couples a checkbox sField with a target field tField: checked makes the target editable and
     * required, unchecked makes it read-only and optional. When isOnlySetControl is false the
     * value changes too. Checking sets NO_CONTROL for inventorymatchtype or allotcontroltype,
     * while any other target keeps its value; unchecking clears the value to null.
     */
    private void handler(String sField, String tField, boolean isOnlySetControl) {
        boolean isSelected = getBooleanValue(sField);
        if (isSelected) {
            this.setEnable(new String[] { tField });
            this.setMustInput(tField, true);
            if (!isOnlySetControl)
                if (tField.equals("inventorymatchtype")) {
                    this.setValue(tField,
                            InventoryMatchType.NO_CONTROL.toString());
                } else if (tField.equals("allotcontroltype"))
                    this.setValue(tField, ControlType.NO_CONTROL.toString());
        } else {
            this.setUnEnable(new String[] { tField });
            this.setMustInput(tField, false);
            if (!isOnlySetControl) {
                this.setValue(tField, null);
            }
        }
    }

    private void handlerIsInvreserveChange(boolean isOnlySetControl) {
        handler("isinvreserve", "inventorymatchtype", isOnlySetControl);
    }

    private void handlerIsAllotChange(boolean isOnlySetControl) {
        handler("isallot", "allotcontroltype", isOnlySetControl);
    }

    /**
     * With isOnlySetControl true, as from afterBindData, nothing happens; otherwise it does the
     * same lookup, create and reload as ownerChange. An empty sales org leaves the page as it is.
     */
    private void handlerOwnerChange(boolean isOnlySetControl) {
        if (!isOnlySetControl) {
            Object saleOrgId = getF7PKValue("saleorgid");
            if (saleOrgId != null) {
                DynamicObject params = getParams(saleOrgId);
                if (params == null) {
                    params = createDefault(saleOrgId);
                }
                reLoadPage(params.get("id"));
            }
        }
    }

    private void ownerChange() {
        Object saleOrgId = getF7PKValue("saleorgid");
        if (saleOrgId == null)
            return;
        DynamicObject params = getParams(saleOrgId);
        if (params == null) {
            params = createDefault(saleOrgId);
        }
        reLoadPage(params.get("id"));
    }

    /**
     * Builds a record from the shared default map, then sets saleorgid and a signovertime of 24,
     * which override any defaults for those keys. It saves the record at once so its id exists for
     * the page reload.
     */
    private DynamicObject createDefault(Object saleOrgId) {
        DynamicObject newParam = BusinessDataServiceHelper.newDynamicObject("ocdbd_customer_params");
        Map<String, Object> params = CustomerParamsUtil.getParamsDefaultVal();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            newParam.set(param.getKey(), param.getValue());
        }
        newParam.set("saleorgid", saleOrgId);
        newParam.set("signovertime", 24);
        SaveServiceHelper.save(new DynamicObject[] { newParam });
        return newParam;
    }

    /**
     * Reads only the id field; returns null when the org has no record.
     */
    private DynamicObject getParams(Object saleOrgId) {
        QFilter qFilter = new QFilter("saleorgid", "=", saleOrgId);
        return QueryServiceHelper.queryOne("ocdbd_customer_params", "id", qFilter.toArray());
    }
}
