package kd.occ.ocdbd.formplugin.user;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.JSONUtils;
import kd.occ.ocbase.business.helper.RightsRuleServiceHelper;
import kd.occ.ocbase.business.helper.UserHelper;
import kd.occ.ocbase.business.helper.UserTagServiceHelper;
import kd.occ.ocbase.common.pojo.dto.member.rule.PointRewardDTO;
import kd.occ.ocbase.common.pojo.dto.member.rule.QueryPointCostRuleDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.AddTagGroupDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.AddUserTagDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.DeleteUserTagDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.ModifyTagGroupDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.QueryUsersByTagIdDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.SyncTagsDTO;
import kd.occ.ocbase.common.pojo.dto.member.tag.SyncUserTagsDTO;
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

public class UserTestFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String operateKey = e.getItemKey(); // 发送请求
		if (StringUtils.equals(operateKey, "sendrequest")) {
			IDataModel model = this.getModel();
			String userInterface = (String) model.getValue("usercenter");// 会员中心接口
			String promotionInterface = (String) model.getValue("promotion");// 促销接口
			String tagInterface = (String) model.getValue("tag");// 标签接口
			if (StringUtils.isEmpty(userInterface) && StringUtils.isEmpty(promotionInterface)
					&& StringUtils.isEmpty(tagInterface)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择一个接口。", "UserTestFormPlugin_0", "occ-ocdbd-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");// 对操作栏注册点击事件
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (StringUtils.equals("sendrequest", evt.getItemKey())) {
			IDataModel model = this.getModel();
			String userInterface = (String) model.getValue("usercenter");// 会员中心接口
			String promotionInterface = (String) model.getValue("promotion");// 促销接口
			String tagInterface = (String) model.getValue("tag");// 标签接口
			CodeEdit requestEdit = (CodeEdit) getView().getControl("requestparams");
			CodeEdit responseEdit = (CodeEdit) getView().getControl("responseparams");
			String requestparams = requestEdit.getText();
			String method = StringUtils.isNotBlank(userInterface) ? userInterface
					: (StringUtils.isNotBlank(promotionInterface) ? promotionInterface : tagInterface);
			switch (method) {
			case "A": // "会员注册[手机号]"
				RegisterByMobileDTO dto1 = null;
				try {

					dto1 = JSONUtils.cast(requestparams, RegisterByMobileDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.registerByMobile(dto1).toString());
				break;

			case "B": // "会员注册[POS]"
				RegisterByPOSDTO dto2 = null;
				try {

					dto2 = JSONUtils.cast(requestparams, RegisterByPOSDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.registerByPOS(dto2).toString());
				break;

			case "C": // "会员注册[微信]"
				RegisterByWechatDTO dto3 = null;
				try {

					dto3 = JSONUtils.cast(requestparams, RegisterByWechatDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.registerByWechat(dto3).toString());
				break;

			case "D": // "短信快捷登录"
				LoginByMobileDTO dto4 = null;
				try {

					dto4 = JSONUtils.cast(requestparams, LoginByMobileDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.loginByMobile(dto4).toString());
				break;

			case "E": // "密码登录"
				LoginByIdentifierAndPwdDTO dto5 = null;
				try {

					dto5 = JSONUtils.cast(requestparams, LoginByIdentifierAndPwdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.loginByIdentifierAndPwd(dto5).toString());
				break;

			case "F": // "查询用户"
				QueryUserByIdDTO dto6 = null;
				try {

					dto6 = JSONUtils.cast(requestparams, QueryUserByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryUserById(dto6).toString());
				break;

			case "G": // "查询微信账户"
				QueryWechatUserByIdDTO dto7 = null;
				try {

					dto7 = JSONUtils.cast(requestparams, QueryWechatUserByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryWechatUserById(dto7).toString());
				break;

			case "H": // "更新用户"
				UpdateUserByIdDTO dto8 = null;
				try {

					dto8 = JSONUtils.cast(requestparams, UpdateUserByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.updateUserById(dto8).toString());
				break;

			case "I": // "用户绑定手机"
				BindMobileDTO dto9 = null;
				try {

					dto9 = JSONUtils.cast(requestparams, BindMobileDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.bindMobile(dto9).toString());
				break;

			case "J": // "添加地址"
				AddAddressDTO dto10 = null;
				try {

					dto10 = JSONUtils.cast(requestparams, AddAddressDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.addAddress(dto10).toString());
				break;

			case "K": // "更新地址"
				UpdateAddressDTO dto11 = null;
				try {

					dto11 = JSONUtils.cast(requestparams, UpdateAddressDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.updateAddress(dto11).toString());
				break;

			case "M": // "查询地址列表"
				QueryAddressListDTO dto12 = null;
				try {

					dto12 = JSONUtils.cast(requestparams, QueryAddressListDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryAddressList(dto12).toString());
				break;

			case "N": // "查询默认地址"
				QueryDefaultAddressDTO dto13 = null;
				try {

					dto13 = JSONUtils.cast(requestparams, QueryDefaultAddressDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryDefaultAddressByUserId(dto13).toString());
				break;

			case "L": // "查询用户地址"
				QueryAddressByIdDTO dto14 = null;
				try {

					dto14 = JSONUtils.cast(requestparams, QueryAddressByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryAddressById(dto14).toString());
				break;

			case "O": // "删除地址"
				DeleteAddressByIdDTO dto15 = null;
				try {

					dto15 = JSONUtils.cast(requestparams, DeleteAddressByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.deleteAddressById(dto15).toString());
				break;

			case "P": // "多条件查询用户"
				QueryUserByConditionDTO dto16 = null;
				try {

					dto16 = JSONUtils.cast(requestparams, QueryUserByConditionDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryUserByCondition(dto16).toString());
				break;

			case "Q":
				responseEdit.setText(UserHelper.queryNationalityList().toString());
				break;

			case "R":
				responseEdit.setText(UserHelper.queryOccupationList().toString());
				break;

			case "S":
				responseEdit.setText(UserHelper.queryEducationList().toString());
				break;

			case "T":
				responseEdit.setText(UserHelper.queryMonthlyIncomeList().toString());
				break;

			case "U":
				responseEdit.setText(UserHelper.queryVipTypeList().toString());
				break;

			case "V":
				responseEdit.setText(UserHelper.queryAddressTypeList().toString());
				break;

			case "W":
				responseEdit.setText(UserHelper.queryAnniversaryTypeList().toString());
				break;

			case "X":
				responseEdit.setText(UserHelper.queryIDCardTypeList().toString());
				break;

			case "Y":
				QueryWechatOpenIdDTO dto17 = null;
				try {

					dto17 = JSONUtils.cast(requestparams, QueryWechatOpenIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryWechatOpenId(dto17).toString());
				break;

			case "1":
				QueryPointCostRuleDTO dto18 = null;
				try {
					dto18 = JSONUtils.cast(requestparams, QueryPointCostRuleDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(RightsRuleServiceHelper.queryPointCostRule(dto18).toString());
				break;

			case "2":
				PointRewardDTO dto19 = null;
				try {
					dto19 = JSONUtils.cast(requestparams, PointRewardDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(RightsRuleServiceHelper.pointReward(dto19).toString());
				break;

			case "Z":
				QueryUserEnableByIdsDTO dto20 = null;
				try {
					dto20 = JSONUtils.cast(requestparams, QueryUserEnableByIdsDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryUserEnableByIds(dto20).toString());
				break;

			case "AA":
				GetChannelConsultantDTO dto21 = null;
				try {
					dto21 = JSONUtils.cast(requestparams, GetChannelConsultantDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.getChannelConsultant(dto21).toString());
				break;
			case "t1":
				SyncUserTagsDTO t1Dto = null;
				try {

					t1Dto = JSONUtils.cast(requestparams, SyncUserTagsDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.syncUserTags(t1Dto).toString());
				break;
			case "t2":
				SyncTagsDTO t2Dto = null;
				try {

					t2Dto = JSONUtils.cast(requestparams, SyncTagsDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.syncTags(t2Dto).toString());
				break;

			case "t3":
				AddUserTagDTO t3Dto = null;
				try {

					t3Dto = JSONUtils.cast(requestparams, AddUserTagDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.addUserTag(t3Dto).toString());
				break;

			case "t4":
				DeleteUserTagDTO t4Dto = null;
				try {

					t4Dto = JSONUtils.cast(requestparams, DeleteUserTagDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.deleteUserTag(t4Dto).toString());
				break;

			case "t5":
				QueryUsersByTagIdDTO t5Dto = null;
				try {

					t5Dto = JSONUtils.cast(requestparams, QueryUsersByTagIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.queryUsersByTagId(t5Dto).toString());
				break;

			case "t6":
				AddTagGroupDTO t6Dto = null;
				try {

					t6Dto = JSONUtils.cast(requestparams, AddTagGroupDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.addTagGroup(t6Dto).toString());
				break;

			case "t7":
				ModifyTagGroupDTO t7Dto = null;
				try {

					t7Dto = JSONUtils.cast(requestparams, ModifyTagGroupDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.modifyTagGroup(t7Dto).toString());
				break;
			}

		}
	}

}
