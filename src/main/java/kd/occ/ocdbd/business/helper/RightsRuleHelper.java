/*
 * Loads point reward rules together with their multi-select channel rows, turns those rows into
 * channel objects, intersects two channel lists by primary key and joins channel names with the
 * Chinese enumeration comma for display. No state is shared; each method works only on its
 * arguments.
 */
package kd.occ.ocdbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 权益规则
 */
public class RightsRuleHelper {

	private static final String POINT_REWARD_RULE = "ocdbd_pointrewardrule";

	/**
	 * 加载积分奖励规则（含适用渠道）
	 */
	public static DynamicObject[] loadPointRewardRules(QFilter[] filters) {
		return BusinessDataServiceHelper.load(POINT_REWARD_RULE, "id,applyorgid,pointbiztypeid,startdate,enddate,enable,mulchannel",
				filters);
	}

	/**
	 * 多选基础资料行中的渠道
	 */
	public static List<DynamicObject> getChannelList(DynamicObjectCollection mulchannel) {
		List<DynamicObject> channels = new ArrayList<>(mulchannel.size());
		for (DynamicObject row : mulchannel) {
			// Rows whose fbasedataid is empty are dropped, so the result can be shorter than the
			// collection.
			DynamicObject channel = row.getDynamicObject("fbasedataid");
			if (channel != null) {
				channels.add(channel);
			}
		}
		return channels;
	}

	/**
	 * 两组渠道的交集（按主键）
	 */
	public static List<DynamicObject> getIntersectionSets(List<DynamicObject> list1, List<DynamicObject> list2) {
		// Order and duplicates of list1 are kept and membership compares primary keys with equals,
		// e.g. list1 with keys 1,2,3 and list2 with 3,1 gives 1,3.
		List<Object> ids = list2.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
		return list1.stream().filter(channel -> ids.contains(channel.getPkValue())).collect(Collectors.toList());
	}

	/**
	 * 渠道名称，以顿号连接
	 */
	public static String concatNames(List<DynamicObject> channels) {
		return channels.stream().map(channel -> channel.getString("name")).collect(Collectors.joining("、"));
	}
}
