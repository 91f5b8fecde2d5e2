/*
 * A form plugin that lets a user pick one member-center, promotion or tag call, type its request
 * as JSON in a code editor, and see the reply. When the user clicks the "sendrequest" toolbar
 * item, beforeItemClick first cancels the click if no call is selected in any of the three fields.
 * Otherwise itemClick picks one call key, with the member-center field first, then promotion, then
 * tag. It converts the request text into the DTO class for that key and passes it to UserHelper,
 * RightsRuleServiceHelper or UserTagServiceHelper. The result's toString, or a format error with
 * the stack trace, is written into the response editor. Neither handler is reached unless
 * registerListener has subscribed the "toolbarap" toolbar.
 */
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

/**
 * Keeps no fields of its own; each click reads the selector fields and the request editor again
 * from the current model and view.
 */
public class UserTestFormPlugin extends AbstractFormPlugin {

	/**
	 * Runs before itemClick for the same toolbar item, so a cancel here stops the request from
	 * being sent at all.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		String operateKey = e.getItemKey(); // 发送请求
		// Only the send button is guarded; clicks on any other toolbar item pass through
		// unchanged.
		if (StringUtils.equals(operateKey, "sendrequest")) {
			IDataModel model = this.getModel();
			String userInterface = (String) model.getValue("usercenter");// 会员中心接口
			String promotionInterface = (String) model.getValue("promotion");// 促销接口
			String tagInterface = (String) model.getValue("tag");// 标签接口
			// The click is cancelled only when all three selectors are empty; one filled selector
			// is enough. For example, usercenter and tag left empty with promotion "1" lets the
			// click go on.
			if (StringUtils.isEmpty(userInterface) && StringUtils.isEmpty(promotionInterface)
					&& StringUtils.isEmpty(tagInterface)) {
				getView().showTipNotification(
						ResManager.loadKDString("请先选择一个接口。", "UserTestFormPlugin_0", "occ-ocdbd-formplugin", new Object[0]));
				// Marks the event cancelled so itemClick does not run for this click, and the tip
				// stays the only feedback.
				e.setCancel(true);
				return;
			}
		}

	}

	/**
	 * Hooks the toolbar up so both click callbacks in this class receive its item events.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration the toolbar's clicks reach neither beforeItemClick nor
		// itemClick, and the send button would do nothing.
		addItemClickListeners("toolbarap");// 对操作栏注册点击事件
	}

	/**
	 * Dispatches the selected call key to a helper and always reports through the response editor,
	 * never through a dialog.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (StringUtils.equals("sendrequest", evt.getItemKey())) {
			IDataModel model = this.getModel();
			String userInterface = (String) model.getValue("usercenter");// 会员中心接口
			String promotionInterface = (String) model.getValue("promotion");// 促销接口
			String tagInterface = (String) model.getValue("tag");// 标签接口
			// Both editors are fetched by control key; the request text is read once here and
			// shared by every case below.
			CodeEdit requestEdit = getView().getControl("requestparams");
			CodeEdit responseEdit = getView().getControl("responseparams");
			String requestparams = requestEdit.getText();
			// Picks the first non-blank selector in a fixed priority order. With usercenter blank,
			// promotion "2" and tag "t3", method becomes "2", so the tag selection is ignored for
			// this click.
			String method = StringUtils.isNotBlank(userInterface) ? userInterface
					: (StringUtils.isNotBlank(promotionInterface) ? promotionInterface : tagInterface);
			// Matching is exact and case-sensitive; a key that matches no case leaves the response
			// editor showing its previous text.
			switch (method) {
			// Each DTO-taking case follows the same two steps: convert the request JSON into the
			// case's DTO, then call the helper and show the result's toString.
			case "A": // "会员注册[手机号]"
				RegisterByMobileDTO registerByMobileDTO = null;
				try {

					// JSONUtils.cast maps the editor's JSON text onto the named DTO class; any
					// exception it throws is caught just below.
					registerByMobileDTO = JSONUtils.cast(requestparams, RegisterByMobileDTO.class);
				} catch (Exception e) {
					// The localized message has one %1$s slot, filled with Arrays.toString of the
					// stack frames, which renders them comma-separated inside square brackets.
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					// Leaves the switch right after writing the error, so the helper is never
					// called with a DTO that failed conversion.
					break;
				}

				// Overwrites whatever the editor showed before, whether an earlier reply or an
				// earlier error.
				responseEdit.setText(UserHelper.registerByMobile(registerByMobileDTO).toString());
				break;

			// Same convert-then-call pattern, with RegisterByPOSDTO handed to
			// UserHelper.registerByPOS.
			case "B": // "会员注册[POS]"
				RegisterByPOSDTO registerByPOSDTO = null;
				try {

					registerByPOSDTO = JSONUtils.cast(requestparams, RegisterByPOSDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.registerByPOS(registerByPOSDTO).toString());
				break;

			// Converts to RegisterByWechatDTO and calls the WeChat registration helper.
			case "C": // "会员注册[微信]"
				RegisterByWechatDTO registerByWechatDTO = null;
				try {

					registerByWechatDTO = JSONUtils.cast(requestparams, RegisterByWechatDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.registerByWechat(registerByWechatDTO).toString());
				break;

			// The request JSON must match LoginByMobileDTO's properties for the conversion to
			// succeed.
			case "D": // "短信快捷登录"
				LoginByMobileDTO loginByMobileDTO = null;
				try {

					loginByMobileDTO = JSONUtils.cast(requestparams, LoginByMobileDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.loginByMobile(loginByMobileDTO).toString());
				break;

			// Converts to LoginByIdentifierAndPwdDTO and shows the login helper's reply.
			case "E": // "密码登录"
				LoginByIdentifierAndPwdDTO loginByIdentifierAndPwdDTO = null;
				try {

					loginByIdentifierAndPwdDTO = JSONUtils.cast(requestparams, LoginByIdentifierAndPwdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.loginByIdentifierAndPwd(loginByIdentifierAndPwdDTO).toString());
				break;

			// Single-user lookup; the DTO is built from whatever JSON the user typed.
			case "F": // "查询用户"
				QueryUserByIdDTO queryUserByIdDTO = null;
				try {

					queryUserByIdDTO = JSONUtils.cast(requestparams, QueryUserByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryUserById(queryUserByIdDTO).toString());
				break;

			// Looks up the WeChat account through a QueryWechatUserByIdDTO.
			case "G": // "查询微信账户"
				QueryWechatUserByIdDTO queryWechatUserByIdDTO = null;
				try {

					queryWechatUserByIdDTO = JSONUtils.cast(requestparams, QueryWechatUserByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryWechatUserById(queryWechatUserByIdDTO).toString());
				break;

			// Sends an update built from UpdateUserByIdDTO; the helper's reply is shown as text.
			case "H": // "更新用户"
				UpdateUserByIdDTO updateUserByIdDTO = null;
				try {

					updateUserByIdDTO = JSONUtils.cast(requestparams, UpdateUserByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.updateUserById(updateUserByIdDTO).toString());
				break;

			// Converts to BindMobileDTO before calling UserHelper.bindMobile.
			case "I": // "用户绑定手机"
				BindMobileDTO bindMobileDTO = null;
				try {

					bindMobileDTO = JSONUtils.cast(requestparams, BindMobileDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.bindMobile(bindMobileDTO).toString());
				break;

			// Address cases J, K, M, N, L and O each use their own DTO class with the same error
			// handling.
			case "J": // "添加地址"
				AddAddressDTO addAddressDTO = null;
				try {

					addAddressDTO = JSONUtils.cast(requestparams, AddAddressDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.addAddress(addAddressDTO).toString());
				break;

			case "K": // "更新地址"
				UpdateAddressDTO updateAddressDTO = null;
				try {

					updateAddressDTO = JSONUtils.cast(requestparams, UpdateAddressDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.updateAddress(updateAddressDTO).toString());
				break;

			// Lists addresses with a QueryAddressListDTO built from the request text.
			case "M": // "查询地址列表"
				QueryAddressListDTO queryAddressListDTO = null;
				try {

					queryAddressListDTO = JSONUtils.cast(requestparams, QueryAddressListDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryAddressList(queryAddressListDTO).toString());
				break;

			// The helper called here is queryDefaultAddressByUserId, though the DTO class is
			// QueryDefaultAddressDTO.
			case "N": // "查询默认地址"
				QueryDefaultAddressDTO queryDefaultAddressDTO = null;
				try {

					queryDefaultAddressDTO = JSONUtils.cast(requestparams, QueryDefaultAddressDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryDefaultAddressByUserId(queryDefaultAddressDTO).toString());
				break;

			// Case order has no effect on a string switch, so L after N changes nothing about
			// matching.
			case "L": // "查询用户地址"
				QueryAddressByIdDTO queryAddressByIdDTO = null;
				try {

					queryAddressByIdDTO = JSONUtils.cast(requestparams, QueryAddressByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryAddressById(queryAddressByIdDTO).toString());
				break;

			// Deletion goes through DeleteAddressByIdDTO; a conversion error stops it before any
			// helper call.
			case "O": // "删除地址"
				DeleteAddressByIdDTO deleteAddressByIdDTO = null;
				try {

					deleteAddressByIdDTO = JSONUtils.cast(requestparams, DeleteAddressByIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.deleteAddressById(deleteAddressByIdDTO).toString());
				break;

			// Multi-condition user query; the filter values come only from the converted DTO.
			case "P": // "多条件查询用户"
				QueryUserByConditionDTO queryUserByConditionDTO = null;
				try {

					queryUserByConditionDTO = JSONUtils.cast(requestparams, QueryUserByConditionDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryUserByCondition(queryUserByConditionDTO).toString());
				break;

			// Cases Q through X take no input: the request editor's text is read but ignored, and
			// each calls a parameterless list query.
			case "Q":
				responseEdit.setText(UserHelper.queryNationalityList().toString());
				break;

			// Parameterless, like Q; only the helper method differs.
			case "R":
				responseEdit.setText(UserHelper.queryOccupationList().toString());
				break;

			// Another parameterless list query whose result goes straight to the response editor.
			case "S":
				responseEdit.setText(UserHelper.queryEducationList().toString());
				break;

			case "T":
				responseEdit.setText(UserHelper.queryMonthlyIncomeList().toString());
				break;

			// No conversion step, so malformed request JSON cannot produce the format error here.
			case "U":
				responseEdit.setText(UserHelper.queryVipTypeList().toString());
				break;

			case "V":
				responseEdit.setText(UserHelper.queryAddressTypeList().toString());
				break;

			case "W":
				responseEdit.setText(UserHelper.queryAnniversaryTypeList().toString());
				break;

			// Last of the parameterless list queries; the following cases convert the request text
			// again.
			case "X":
				responseEdit.setText(UserHelper.queryIDCardTypeList().toString());
				break;

			// Converts to QueryWechatOpenIdDTO and calls UserHelper.queryWechatOpenId.
			case "Y":
				QueryWechatOpenIdDTO queryWechatOpenIdDTO = null;
				try {

					queryWechatOpenIdDTO = JSONUtils.cast(requestparams, QueryWechatOpenIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryWechatOpenId(queryWechatOpenIdDTO).toString());
				break;

			// The numeric keys "1" and "2" go to RightsRuleServiceHelper instead of UserHelper.
			case "1":
				QueryPointCostRuleDTO queryPointCostRuleDTO = null;
				try {
					queryPointCostRuleDTO = JSONUtils.cast(requestparams, QueryPointCostRuleDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(RightsRuleServiceHelper.queryPointCostRule(queryPointCostRuleDTO).toString());
				break;

			// Converts to PointRewardDTO and shows RightsRuleServiceHelper.pointReward's reply.
			case "2":
				PointRewardDTO pointRewardDTO = null;
				try {
					pointRewardDTO = JSONUtils.cast(requestparams, PointRewardDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(RightsRuleServiceHelper.pointReward(pointRewardDTO).toString());
				break;

			// Checks several users at once through QueryUserEnableByIdsDTO; the ids come from the
			// request JSON.
			case "Z":
				QueryUserEnableByIdsDTO queryUserEnableByIdsDTO = null;
				try {
					queryUserEnableByIdsDTO = JSONUtils.cast(requestparams, QueryUserEnableByIdsDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.queryUserEnableByIds(queryUserEnableByIdsDTO).toString());
				break;

			// A two-letter key; like the others, it must equal the selector value exactly.
			case "AA":
				GetChannelConsultantDTO getChannelConsultantDTO = null;
				try {
					getChannelConsultantDTO = JSONUtils.cast(requestparams, GetChannelConsultantDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserHelper.getChannelConsultant(getChannelConsultantDTO).toString());
				break;
			// Keys starting with "t" route to UserTagServiceHelper; each converts its own tag DTO
			// first.
			case "t1":
				SyncUserTagsDTO syncUserTagsDTO = null;
				try {

					syncUserTagsDTO = JSONUtils.cast(requestparams, SyncUserTagsDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.syncUserTags(syncUserTagsDTO).toString());
				break;
			// Converts to SyncTagsDTO for UserTagServiceHelper.syncTags.
			case "t2":
				SyncTagsDTO syncTagsDTO = null;
				try {

					syncTagsDTO = JSONUtils.cast(requestparams, SyncTagsDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.syncTags(syncTagsDTO).toString());
				break;

			// Adds a user tag from AddUserTagDTO; the reply is shown as text.
			case "t3":
				AddUserTagDTO addUserTagDTO = null;
				try {

					addUserTagDTO = JSONUtils.cast(requestparams, AddUserTagDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.addUserTag(addUserTagDTO).toString());
				break;

			// Removes a user tag described by DeleteUserTagDTO; a conversion error stops it before
			// the call.
			case "t4":
				DeleteUserTagDTO deleteUserTagDTO = null;
				try {

					deleteUserTagDTO = JSONUtils.cast(requestparams, DeleteUserTagDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.deleteUserTag(deleteUserTagDTO).toString());
				break;

			// Lists the users that carry a tag, using QueryUsersByTagIdDTO.
			case "t5":
				QueryUsersByTagIdDTO queryUsersByTagIdDTO = null;
				try {

					queryUsersByTagIdDTO = JSONUtils.cast(requestparams, QueryUsersByTagIdDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.queryUsersByTagId(queryUsersByTagIdDTO).toString());
				break;

			// Creates a tag group from AddTagGroupDTO.
			case "t6":
				AddTagGroupDTO addTagGroupDTO = null;
				try {

					addTagGroupDTO = JSONUtils.cast(requestparams, AddTagGroupDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.addTagGroup(addTagGroupDTO).toString());
				break;

			// Last case: modifies a tag group from ModifyTagGroupDTO. After it the switch has no
			// default branch.
			case "t7":
				ModifyTagGroupDTO modifyTagGroupDTO = null;
				try {

					modifyTagGroupDTO = JSONUtils.cast(requestparams, ModifyTagGroupDTO.class);
				} catch (Exception e) {
					responseEdit.setText(String.format(
							ResManager.loadKDString("传参格式有误,转换错误,请检查:%1$s", "UserTestFormPlugin_2", "occ-ocdbd-formplugin"),
							Arrays.toString(e.getStackTrace())));
					break;
				}

				responseEdit.setText(UserTagServiceHelper.modifyTagGroup(modifyTagGroupDTO).toString());
				break;
			}

		}
	}

}
