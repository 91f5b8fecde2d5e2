package kd.occ.ocbase.common.pagemodel;

/**
 * 商品信息查询字段
 */
public class OcdbdItemInfo {
	/** 分类信息.分类标准 */
	public static final String Q_EF_classstandardid = "itemclassentity.classstandardid";
	/** 分类信息.商品分类 */
	public static final String Q_EF_goodsclasssid = "itemclassentity.goodsclasssid";
}
