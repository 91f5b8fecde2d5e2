package kd.occ.ocbase.formplugin.base;

import kd.bos.bill.AbstractMobBillPlugIn;

/**
 * 会员中心移动端单据表单插件基类
 */
public class OCMEMBillFormMobPlugin extends AbstractMobBillPlugIn {
}
