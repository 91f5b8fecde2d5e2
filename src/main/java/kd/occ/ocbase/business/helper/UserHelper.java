/*
 * Each public method either serializes its request DTO to JSON or sends no argument, and calls the
 * member centre operation of the same name through invoke. invoke is package-visible and is shared
 * with RightsRuleServiceHelper and UserTagServiceHelper, so all three reach the same service under
 * the occ application and the ocmem module. Results come back as plain Objects that the caller
 * must interpret.
 */
package kd.occ.ocbase.business.helper;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.user.AddAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.BindMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.DeleteAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.GetChannelConsultantDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByIdentifierAndPwdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.LoginByMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryAddressListDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryDefaultAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByConditionDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserEnableByIdsDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatOpenIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryWechatUserByIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByMobileDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByPOSDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.RegisterByWechatDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateAddressDTO;
import kd.occ.ocbase.common.pojo.dto.member.user.UpdateUserByIdDTO;

/**
 * 会员中心用户接口（经服务分发调用会员中心）
 */
public class UserHelper {

	/**
	 * Service name used by every dispatched call made through invoke.
	 */
	private static final String SERVICE = "MemberCentreService";

	/**
	 * 会员注册[手机号]
	 */
	public static Object registerByMobile(RegisterByMobileDTO dto) {
		// The DTO is sent as one JSON string argument; the reply is returned as received.
		return invoke("registerByMobile", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 会员注册[POS]
	 */
	public static Object registerByPOS(RegisterByPOSDTO dto) {
		return invoke("registerByPOS", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 会员注册[微信]
	 */
	public static Object registerByWechat(RegisterByWechatDTO dto) {
		return invoke("registerByWechat", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 短信快捷登录
	 */
	public static Object loginByMobile(LoginByMobileDTO dto) {
		// SMS login and password login differ only in the DTO and the operation name they send.
		return invoke("loginByMobile", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 密码登录
	 */
	public static Object loginByIdentifierAndPwd(LoginByIdentifierAndPwdDTO dto) {
		return invoke("loginByIdentifierAndPwd", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 查询用户
	 */
	public static Object queryUserById(QueryUserByIdDTO dto) {
		// Queries follow the same pattern as the writes: one JSON argument and a raw reply.
		return invoke("queryUserById", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 查询微信账户
	 */
	public static Object queryWechatUserById(QueryWechatUserByIdDTO dto) {
		return invoke("queryWechatUserById", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 更新用户
	 */
	public static Object updateUserById(UpdateUserByIdDTO dto) {
		return invoke("updateUserById", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 用户绑定手机
	 */
	public static Object bindMobile(BindMobileDTO dto) {
		return invoke("bindMobile", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 添加地址
	 */
	public static Object addAddress(AddAddressDTO dto) {
		return invoke("addAddress", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 更新地址
	 */
	public static Object updateAddress(UpdateAddressDTO dto) {
		return invoke("updateAddress", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 查询地址列表
	 */
	public static Object queryAddressList(QueryAddressListDTO dto) {
		return invoke("queryAddressList", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 查询默认地址
	 */
	public static Object queryDefaultAddressByUserId(QueryDefaultAddressDTO dto) {
		return invoke("queryDefaultAddressByUserId", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 查询用户地址
	 */
	public static Object queryAddressById(QueryAddressByIdDTO dto) {
		return invoke("queryAddressById", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 删除地址
	 */
	public static Object deleteAddressById(DeleteAddressByIdDTO dto) {
		return invoke("deleteAddressById", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 多条件查询用户
	 */
	public static Object queryUserByCondition(QueryUserByConditionDTO dto) {
		return invoke("queryUserByCondition", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 国籍列表
	 */
	public static Object queryNationalityList() {
		// The lookup-list calls take no parameters, so invoke is called with an empty varargs
		// array.
		return invoke("queryNationalityList");
	}

	/**
	 * 职业列表
	 */
	public static Object queryOccupationList() {
		return invoke("queryOccupationList");
	}

	/**
	 * 学历列表
	 */
	public static Object queryEducationList() {
		return invoke("queryEducationList");
	}

	/**
	 * 月收入列表
	 */
	public static Object queryMonthlyIncomeList() {
		return invoke("queryMonthlyIncomeList");
	}

	/**
	 * 会员类型列表
	 */
	public static Object queryVipTypeList() {
		return invoke("queryVipTypeList");
	}

	/**
	 * 地址类型列表
	 */
	public static Object queryAddressTypeList() {
		return invoke("queryAddressTypeList");
	}

	/**
	 * 纪念日类型列表
	 */
	public static Object queryAnniversaryTypeList() {
		return invoke("queryAnniversaryTypeList");
	}

	/**
	 * 证件类型列表
	 */
	public static Object queryIDCardTypeList() {
		return invoke("queryIDCardTypeList");
	}

	/**
	 * 查询微信openId
	 */
	public static Object queryWechatOpenId(QueryWechatOpenIdDTO dto) {
		// The openId query goes to the same member service as the user queries.
		return invoke("queryWechatOpenId", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 查询用户是否可用
	 */
	public static Object queryUserEnableByIds(QueryUserEnableByIdsDTO dto) {
		return invoke("queryUserEnableByIds", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 查询会员在渠道的导购
	 */
	public static Object getChannelConsultant(GetChannelConsultantDTO dto) {
		return invoke("getChannelConsultant", SerializationUtils.toJsonString(dto));
	}

	/**
	 * 经服务分发调用会员中心
	 */
	static Object invoke(String method, Object... params) {
		// The method name selects the service operation, and params are handed on as the dispatch
		// arguments in their given order.
		return DispatchServiceHelper.invokeBizService("occ", "ocmem", SERVICE, method, params);
	}
}
