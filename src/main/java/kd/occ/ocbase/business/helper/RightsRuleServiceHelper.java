/*
 * Serializes member rights-rule requests to JSON and sends them through UserHelper.invoke to the
 * member centre service, using the method name as the operation.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.occ.ocbase.common.pojo.dto.member.rule.PointRewardDTO;
import kd.occ.ocbase.common.pojo.dto.member.rule.QueryPointCostRuleDTO;

/**
 * 会员权益规则接口（经服务分发调用会员中心）
 */
public class RightsRuleServiceHelper {

	/**
	 * 查询积分抵扣规则
	 */
	public static Object queryPointCostRule(QueryPointCostRuleDTO dto) {
		// The service reply is returned unchanged as a plain Object.
		return UserHelper.invoke("queryPointCostRule", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 积分奖励
	 */
	public static Object pointReward(PointRewardDTO dto) {
		return UserHelper.invoke("pointReward", SerializationUtils.toJsonString(dto));
	}
}
