/*
 * Treats a null collection and an empty one alike as null.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CollectionUtil {

	public static boolean isNull(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
