/*
 * Mutable request carrying a points reward: which user, in which channel, how many points and why.
 * Every field is a nullable wrapper, so an unset value reads back as null rather than zero.
 */
package kd.occ.ocbase.common.pojo.dto.member.rule;

/**
 * 积分奖励
 */
public class PointRewardDTO {
	private Long userId;
	private Long channelId;
	private Integer points;
	private String reason;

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

	public Integer getPoints() {
		return points;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
}
