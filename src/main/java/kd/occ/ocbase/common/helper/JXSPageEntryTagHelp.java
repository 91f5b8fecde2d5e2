/*
 * Decides whether a page came from the dealer portal by reading an entry-tag custom parameter on
 * the page or on the pages that opened it.
 */
package kd.occ.ocbase.common.helper;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 页面入口标识：经销商/供应商（JXS）门户打开的页面带有入口标识参数
 */
public class JXSPageEntryTagHelp {

	public static final String PAGE_ENTRY_TAG = "pageentrytag";

	public static final String JXS = "JXS";

	/**
	 * 页面（或其父页面）是否从经销商门户打开
	 */
	public static boolean isFromJXS(AbstractFormPlugin plugin) {
		for (IFormView view = plugin.getView(); view != null; view = view.getParentView()) {
			Object tag = view.getFormShowParameter().getCustomParam(PAGE_ENTRY_TAG);
			// The nearest view carrying the tag decides, with case ignored; a tag with another
			// value ends the search with false.
			if (tag != null) {
				return JXS.equalsIgnoreCase(tag.toString());
			}
		}
		return false;
	}
}
