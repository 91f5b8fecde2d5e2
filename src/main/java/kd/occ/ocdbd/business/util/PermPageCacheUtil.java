/*
 * Sets or clears two page-cache flags marking whether the left tree or the right
 * function-permission tree is in search mode; setting stores "true" and clearing removes the key,
 * so absence means not searching.
 */
package kd.occ.ocdbd.business.util;

import kd.bos.form.IPageCache;

/**
 * 权限页面缓存工具类：记录两棵权限树是否处于搜索状态
 */
public class PermPageCacheUtil {

	private static final String IS_SEARCH_MODE = "isSearchMode";

	private static final String IS_USERFUNCPERMTREE_SEARCH_MODE = "isUserFuncPermTreeSearchMode";

	private final IPageCache pageCache;

	public PermPageCacheUtil(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	public void putIsSearchMode() {
		pageCache.put(IS_SEARCH_MODE, "true");
	}

	public void removeIsSearchMode() {
		pageCache.remove(IS_SEARCH_MODE);
	}

	public void putIsUserFuncPermTreeSearchMode() {
		pageCache.put(IS_USERFUNCPERMTREE_SEARCH_MODE, "true");
	}

	public void removeIsUserFuncPermTreeSearchMode() {
		pageCache.remove(IS_USERFUNCPERMTREE_SEARCH_MODE);
	}
}
