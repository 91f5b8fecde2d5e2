/*
 * Forwards member tag operations, each a JSON-serialized DTO, to the member centre through
 * UserHelper.invoke, using the method name as the service operation.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.occ.ocbase.common.pojo.dto.member.tag.AddTagGroupDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.AddUserTagDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.DeleteUserTagDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.ModifyTagGroupDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.QueryUsersByTagIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.SyncTagsDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.SyncUserTagsDTO;

/**
 * 会员标签接口（经服务分发调用会员中心）
 */
public class UserTagServiceHelper {

	/**
	 * 同步用户标签
	 */
	public static Object syncUserTags(SyncUserTagsDTO dto) {
		// Going through UserHelper.invoke keeps the service name, application and module in one
		// place.
		return UserHelper.invoke("syncUserTags", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 同步标签
	 */
	public static Object syncTags(SyncTagsDTO dto) {
		return UserHelper.invoke("syncTags", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 给用户打标签
	 */
	public static Object addUserTag(AddUserTagDTO dto) {
		return UserHelper.invoke("addUserTag", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 删除用户标签
	 */
	public static Object deleteUserTag(DeleteUserTagDTO dto) {
		return UserHelper.invoke("deleteUserTag", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 按标签查询用户
	 */
	public static Object queryUsersByTagId(QueryUsersByTagIdDTO dto) {
		// The reply is returned as a raw Object; its shape is set by the member service.
		return UserHelper.invoke("queryUsersByTagId", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 新增标签组
	 */
	public static Object addTagGroup(AddTagGroupDTO dto) {
		// Tag-group changes use the same single-JSON-argument call as the tag operations.
		return UserHelper.invoke("addTagGroup", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 修改标签组
	 */
	public static Object modifyTagGroup(ModifyTagGroupDTO dto) {
		return UserHelper.invoke("modifyTagGroup", SerializationUtils.toJsonString(dto));
	}
}
