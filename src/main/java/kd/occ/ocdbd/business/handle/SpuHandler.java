/*
 * Checks whether any item points at an SPU, at one of its spec values or at a spec-map row, using
 * an existence query on ocdbd_iteminfo.
 */
package kd.occ.ocdbd.business.handle;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * SPU
 */
public class SpuHandler {

	/**
	 * 是否已有发布到该SPU的商品引用：specid 整个SPU，specvalueid 规格值，entryentity_specmap 规格组合的商品
	 */
	public static boolean isRefrenced(IDataModel model, String key, Object id, Object auxptyId) {
		long spuId = DynamicObjectUtils.getPkValue(model.getDataEntity());
		// An SPU whose key is 0, such as one not yet saved, counts as unreferenced, and no query
		// runs.
		if (spuId == 0L) {
			return false;
		}
		QFilter filter = new QFilter("itemspuid", "=", spuId);
		// Any key other than specvalueid or entryentity_specmap, including specid, checks the
		// whole SPU; for entryentity_specmap, id is compared with the item's own id.
		if ("specvalueid".equals(key)) {
			filter.and("itemspuentity.spuspecvalueid", "=", id);
		} else if ("entryentity_specmap".equals(key)) {
			filter.and("id", "=", id);
		}
		return QueryServiceHelper.exists("ocdbd_iteminfo", filter.toArray());
	}
}
