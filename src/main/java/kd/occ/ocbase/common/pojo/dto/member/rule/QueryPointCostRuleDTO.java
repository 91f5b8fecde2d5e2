/*
 * Request naming the user and channel whose point deduction rules are queried; both ids are
 * nullable and stay null until set.
 */
package kd.occ.ocbase.common.pojo.dto.member.rule;

/**
 * 查询积分抵扣规则
 */
public class QueryPointCostRuleDTO {
	private Long userId;
	private Long channelId;

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getChannelId() {
		return channelId;
	}

	public void setChannelId(Long channelId) {
		this.channelId = channelId;
	}
}
