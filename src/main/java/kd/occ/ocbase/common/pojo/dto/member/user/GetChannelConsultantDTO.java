/*
 * Request for the consultant assigned to a user within a channel, keyed by nullable user and
 * channel ids.
 */
package kd.occ.ocbase.common.pojo.dto.member.user;

/**
 * 查询渠道导购
 */
public class GetChannelConsultantDTO {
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
