/*
 * Rebuilds the shared cache of enabled stock-sharing rules when the client calls back with
 * "updateRules" or "updateCache". Rule ids are queried by enable status, the full rules are loaded
 * through GetDistributionRulesHelper, serialized with the entity's metadata and stored under one
 * key in a distributed sessionless cache region named after the entity; only "updateRules" also
 * tells the user how many rules are cached.
 */
package kd.occ.ocdbd.formplugin.distributionrules;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocdbd.business.handle.GetDistributionRulesHelper;

/**
 * @program: occ.ocdbd
 * @description: 库存共享规则公共处理（客户端回调更新规则缓存）
 */
public class Common {

    public static final String ENTITY_RULES = "ocdbd_distributionrules";
    public static final String CACHE_KEY = "rules";

    /**
     * 客户端回调："updateRules"（更新缓存按钮）、"updateCache"（规则保存、删除、启用、禁用后）都重建可用规则的缓存
     * @param e 回调事件
     */
    public static void clientCallBack(ClientCallBackEvent e) {
        String name = e.getName();
        // Any other callback name returns before touching the cache.
        if (!"updateRules".equals(name) && !"updateCache".equals(name)) {
            return;
        }
        int count = updateCache();
        if ("updateRules".equals(name)) {
            ((IFormView) e.getSource()).showSuccessNotification(String.format(
                    ResManager.loadKDString("库存共享规则缓存已更新，可用规则%s条。", "Common_0", "occ-ocdbd-formplugin"), count));
        }
    }

    /**
     * 以可用的库存共享规则重建缓存
     * @return 缓存的规则数
     */
    private static int updateCache() {
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(ENTITY_RULES,
                new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()).toArray(), "id", -1);
        DynamicObject[] rules = GetDistributionRulesHelper.getRules(pks);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(ENTITY_RULES);
        // With no enabled rules the key is removed rather than storing an empty array, so readers
        // find no entry.
        if (rules.length == 0) {
            cache.remove(CACHE_KEY);
        } else {
            cache.put(CACHE_KEY, DynamicObjectSerializeUtil.serialize(rules, EntityMetadataCache.getDataEntityType(ENTITY_RULES)));
        }
        return rules.length;
    }
}
