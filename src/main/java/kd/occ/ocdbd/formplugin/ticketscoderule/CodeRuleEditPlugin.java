/*
 * Edits a numbering rule of up to four segments, each either a fixed value (type 1) or a sequence
 * number (type 2). Every segment is edited through header fields with a numeric suffix, such as
 * attributetype1 to attributetype4, and these are mirrored into rows of the "coderuleentry" entry.
 * afterBindData fills the header fields from saved rows or sets up defaults, and propertyChanged
 * keeps field visibility, entry rows and a live example code in step. beforeDoOperation validates
 * on save or submit and deletes rows that have no type. The example builder shares typeSeqCode,
 * endRandom and skipCount with two recursive helpers, and skipCount must be reset to 0 before each
 * helper is called.
 */
package kd.occ.ocdbd.formplugin.ticketscoderule;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.occ.ocdbd.business.helper.TicketRuleCodeHelper;

/**
 * 编码规则定义
 */
public class CodeRuleEditPlugin extends AbstractBasePlugIn implements ItemClickListener {
	/** 递归用到的成员变量start */
	private int skipCount = 0;
	/** 递归用到的成员变量end */
	private String typeSeqCode = ""; // 生成模拟编码加跳过编码
	/**
	 * Holds the random tail drawn by getSkipRandom, which genExampleCode reads after the call
	 * returns; typeSeqCode plays the same role for getSkipCode.
	 */
	private String endRandom = "";// 添加模拟随机编码

	/** 最多编码段数4段 */
	private static final int codeSplitCount = 4;
	private static final String OP_SUBMIT = "submit";
	/**
	 * Names of entry-row properties copied by setEntry() into the header field of the same name
	 * plus the segment number, e.g. "fixval" of row index 0 goes to "fixval1".
	 */
	private static String[] properties = {"attributetype", "fixval", "initial", "length", "format", "step", "step", "splitsign"};

	/**
	 * Subscribes to the "tbmain" toolbar so that its button clicks reach itemClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar toolbar = this.getView().getControl("tbmain");
		toolbar.addItemClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (StringUtils.equals("baritemap", evt.getItemKey())) {// 示例的规则
		}
	}

	/**
	 * In edit or view, saved rows are pushed into the header fields between beginInit and endInit,
	 * so these writes count as model initialisation rather than user edits. Blank rows are then
	 * appended up to four, e.g. 2 saved rows gives 2 new rows; if there are more than four rows
	 * the count is negative and none are added.
	 */
	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		if (showParameter.getStatus() == OperationStatus.EDIT || showParameter.getStatus() == OperationStatus.VIEW) {
			this.getView().getModel().beginInit();
			// 反写分录编码规则到页面输入内容
			setEntry();
			// 影藏没有的编码段类型
			int rowCount = this.getView().getModel().getEntryRowCount("coderuleentry");
			this.setDefaultRuleEntry(codeSplitCount - rowCount);// 联动规则
			this.getView().getModel().endInit();
		} else if (showParameter.getStatus() == OperationStatus.ADDNEW) {// 新增界面
			// setEntry(2) sets splitcount to 2 and defaults a blank segment two to fixed;
			// formatEntry(2, 2) then switches its display to the sequence fields.
			setEntry(2);
			formatEntry(1, 1);
			formatEntry(2, 2);

			// 设置默认的编码规则分录
			setDefaultRuleEntry(codeSplitCount);// 联动规则
			// Must come after the four default rows are added, because setCodeRuleEntry(int) reads
			// rows 0 and 1 by index.
			setCodeRuleEntry(2);
		}
	}

	/**
	 * Dispatches on the changed field name; after the branch, most per-segment fields also
	 * regenerate the example and copy their value into the matching entry row.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs arg) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String proName = arg.getProperty().getName();

		// 当编码段发生变化的时候
		if ("splitcount".equals(proName)) {
			// 编码段(切割段数)
			String splitCount = String.valueOf(model.getValue("splitcount"));
			if (!StringUtils.isBlank(splitCount)) {
				int count = Integer.parseInt(splitCount);

				// 设置后面未显示的编码段成员置空
				for (int i = count + 1; i <= codeSplitCount; i++) {
					this.getView().getModel().setValue("attributetype" + (i), "");
				}
				setEntry(count);// 影响分录
				// 设置分录的标志
				setCodeRuleEntry(count);
			}
		} else if (proName.startsWith("attributetype")) {// 根据编码段类型显示编码段子实体
			// Segment number comes from the name suffix, e.g. "attributetype3" gives 3.
			int entryNo = Integer.parseInt(proName.replace("attributetype", ""));

			if (StringUtils.isBlank(String.valueOf(arg.getChangeSet()[0].getNewValue()))) {
				// Returning here also skips the example and entry updates at the end of the
				// method.
				return;// 更新使用类型为null的情况
			}
			int attributeType = Integer.parseInt(String.valueOf(arg.getChangeSet()[0].getNewValue()));

			// 判断是否有编码段切换为了流水号类型，如果有的话不允许再变
			if (attributeType == 2) {// 当流水号的时候判断其他的编码段中有没有
				int count = model.getDataEntity().getInt("splitcount");
				for (int i = 1; i <= count; i++) {
					if (i != entryNo) {
						Object oAttributeType = this.getModel().getValue("attributetype" + i);
						if (oAttributeType == null || StringUtils.isBlank(String.valueOf(oAttributeType))) {
							continue;
						}
						int otherAttributeType = Integer.parseInt(String.valueOf(this.getModel().getValue("attributetype" + i)));
						if (2 == otherAttributeType) {// 当存在流水号类型时
							// 提示已存在流水号编码段
							view.showTipNotification(ResManager.loadKDString("已存在“流水号”类型的编码段", "CodeRuleEditPlugin_0",
									"occ-ocdbd-formplugin", new Object[0]), 2000);
							
							// 回显
							String attrTypeVal = String.valueOf(arg.getChangeSet()[0].getOldValue());
							model.setValue(proName, attrTypeVal);
							// 设置分录的标志
							setCodeRuleEntry(entryNo, "attributetype");

							return;
						}
					}
				}
			}

			// 将固定值置空，防止前面是固定值类型存入了值
			if (attributeType == 1) {
				this.getModel().setValue("fixval" + entryNo, null);
			}

			// recoverEntry shows every sub field and resets the defaults (length 8, step 1,
			// initial 1) before formatEntry hides the fields the new type does not use; in the
			// reverse order all fields would end up visible.
			this.recoverEntry(entryNo);// 影藏子录入项到初始状态
			formatEntry(entryNo, attributeType);// 根据类型格式化显示子录入项
		} else if (proName.startsWith("fixval")) {// 固定值
			String fixVal = (String) this.getModel().getValue(proName);

			// Only warns; the value stays, and saving is stopped later by checkIllegalString.
			if (fixVal.contains("!")) {
				this.getView().showErrorNotification(ResManager.loadKDString("编码规则中不可包含符号\"!\"", "CodeRuleEditPlugin_1",
						"occ-ocdbd-formplugin", new Object[0]));
			}
		}
		/** 相关属性改变后自动生成示例单号 */
		if ("splitsign".equals(proName) || "endrandom".equals(proName) || "splitcount".equals(proName)
				|| "skip".equals(proName) || "isupgrade".equals(proName) || proName.startsWith("fixval")
				|| proName.startsWith("initial") || proName.startsWith("length") || proName.startsWith("format")
				|| proName.startsWith("step") || proName.startsWith("splitsign")
				|| proName.startsWith("attributetype")) {
			// Rebuilds the example for every change that can alter the generated code.
			genExampleCode();// 示例代码
		}

		/** 影响单据规则分录 **/
		if (proName.startsWith("fixval") || proName.startsWith("initial") || proName.startsWith("length")
				|| proName.startsWith("format") || proName.startsWith("step") || proName.startsWith("splitsign")
				|| proName.startsWith("attributetype")) {
			// The segment number is read from the last character, so this relies on a one-digit
			// suffix; e.g. "length2" gives 2, and the value is written to the "length" property of
			// row index 1.
			int entryNo = Integer.parseInt(proName.substring(proName.length() - 1));
			// 设置分录内容
			setCodeRuleEntry(entryNo, proName);
		}
	}

	/**
	 * On save and submit, runs checkData, then limits the skip list, then removes entry rows whose
	 * type is null.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if (formOperate == null) {
			return;
		}

		if (StringUtils.equals("save", formOperate.getOperateKey())
				|| StringUtils.equals(OP_SUBMIT, formOperate.getOperateKey())) {
			StringBuilder msg = new StringBuilder();

			boolean isCheckData = checkData(msg);
			if (!isCheckData) {
				getView().showErrorNotification(msg.toString());
				args.setCancel(true);
				return;
			}
			// 校验跳号的参数
			String skip = String.valueOf(getView().getModel().getValue("skip"));
			// Index 0 of the split is ignored here and in both skip helpers, so ",4,7" gives ["",
			// "4", "7"], i.e. two skip values; at most six parts, meaning five values, pass.
			String[] skips = skip.split(",");// 已跳过的数字后的数字不能超过5位
			if (skips.length - 1 > 5) {
				getView().showErrorNotification(
						ResManager.loadKDString("跳过数字不能设置超过5位数字!", "CodeRuleEditPlugin_2", "occ-ocdbd-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}

			// 保存时删除掉 不存在子录入项类型的分录行
			DynamicObjectCollection docEntry = this.getView().getModel().getEntryEntity("coderuleentry");
			if (docEntry != null) {
				// Iterates backwards so that deleting a row does not shift the rows still to be
				// checked.
				for (int i = docEntry.getRowCount() - 1; i >= 0; i--) {
					if (docEntry.get(i).get("attributetype") == null) {
						this.getView().getModel().deleteEntryRow("coderuleentry", i);
					}
				}
			}
		}
	}

	/**
	 * 获取单号生产规则的示例单号
	 */
	private void genExampleCode() {
		// Joins the segments in order, with each segment's separator taken from the previous
		// segment's splitsign, then adds the random tail and writes the result and its length to
		// the form.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// 编码段(切割段数)
		int splitCount = Integer.parseInt((String) model.getValue("splitcount"));
		StringBuilder exampleCode = new StringBuilder();
		for (int i = 0; i < splitCount; i++) {
			int entryNum = i + 1;
			Object sAttributeType = model.getValue("attributetype" + entryNum);

			if (sAttributeType == null || StringUtil.isEmpty(String.valueOf(sAttributeType))) {
				// A segment with a blank type is skipped together with the separator before it.
				continue;
			}
			int attributeType = Integer.parseInt(String.valueOf(sAttributeType));
			if (i != 0) {
				// 分割符
				Object splitSign = model.getValue("splitsign" + (i));
				if (splitSign != null) {
					exampleCode.append(splitSign.toString().trim());
				}
			}

			switch (attributeType) {
			case 1:// 固定值
				String fixVal = String.valueOf(model.getValue("fixval" + entryNum));
				// 格式
				String formatVal = String.valueOf(model.getValue("format" + entryNum));
				fixVal = TicketRuleCodeHelper.getStrFormat(fixVal, formatVal);
				exampleCode.append(fixVal);
				break;
			case 2:// 流水号
				int length = Integer.parseInt(String.valueOf(model.getValue("length" + entryNum)));// 长度
				// A length above 100 returns without changing the example fields.
				if (length > 100) {
					return;
				}
				int step = Integer.parseInt(String.valueOf(model.getValue("step" + entryNum)));// 步长
				// 起始值跳过初始值
				String initial = String.valueOf(model.getValue("initial" + entryNum));
				// A start value with more digits than the length falls back to "1", e.g. initial
				// "12345" with length 4.
				if (initial.length() > length) {
					initial = "1";
				}
				skipCount = 0; // 初始化跳号个数
				boolean isUpGrade = Boolean.parseBoolean(String.valueOf(model.getValue("isupgrade")));// 是否编码段升级
				getSkipCode(initial, step, length, isUpGrade);// 递归后的结果就是typeSeqCode的值
				// seqNo可能是0或者其他跳过的号码
				if (isUpGrade) {
					// With upgrade on, the pad width grows by the extra digits the skip produced,
					// e.g. length 3, initial "999", typeSeqCode "1000" gives width 4.
					length += typeSeqCode.length() - initial.length();
				}
				if (length > 0) {
					// Zero-pads to the width, e.g. width 5 and "42" gives "00042"; a longer number
					// is left as is.
					String seqNo = String.format("%0" + length + "d", Integer.parseInt(typeSeqCode));// 不足待补0，超出则不变
					exampleCode.append(seqNo);
				}
				break;
			default:
				break;
			}
		}
		// 添加尾部随机数
		String endRandomVal = String.valueOf(model.getValue("endrandom"));
		// A blank endrandom means a tail of length 0.
		int randomLen = 0;
		if (!StringUtils.isBlank(endRandomVal)) {
			randomLen = Integer.parseInt(endRandomVal);
		}
		skipCount = 0; // 初始化跳号个数
		getSkipRandom(randomLen);// 递归后的结果就是endRandom的值
		if (!StringUtils.isBlank(endRandom)) {
			exampleCode.append(endRandom);
		}

		model.setValue("example", exampleCode.toString());
		model.setValue("examplelength", exampleCode.length());
		view.updateView("example");
		view.updateView("examplelength");
	}

	/**
	 * 获取跳号后的编码
	 */
	private void getSkipCode(String initial, int step, int len, boolean isUpGrade) {
		typeSeqCode = initial;
		boolean isSkip = false;// 当前的起始值是否跳号
		// A step of 0 is treated as 1 so the value always advances.
		if (step == 0) {
			step++;
		}
		// 获取跳号参数
		String skip = String.valueOf(getView().getModel().getValue("skip"));
		String[] skips = skip.split(",");
		if (skips.length > 1) {
			for (int i = 1; i < skips.length; i++) {
				if (initial.contains(String.valueOf(skips[i]))) {
					typeSeqCode = String.valueOf(Integer.parseInt(initial) + step);
					if (typeSeqCode.length() > len && !isUpGrade) {
						skipCount = 0;
						typeSeqCode = "0";
					} else {
						isSkip = true;
						skipCount++;
					}
					break;
				}
			}
			if (isSkip) {
				if (skipCount <= 5) {
					getSkipCode(typeSeqCode, step, len, isUpGrade);
				}
			}
		}
	}


	/**
	 * 获取随机数数
	 */
	private void getSkipRandom(int len) {
		boolean isSkip = false;// 随机编码是否跳号
		endRandom = TicketRuleCodeHelper.getRandom(len);
		// 获取跳号参数
		String skip = String.valueOf(getView().getModel().getValue("skip"));
		String[] skips = skip.split(",");
		if (skips.length > 1) {
			for (int i = 1; i < skips.length; i++) {
				if (endRandom.contains(String.valueOf(skips[i]))) {
					endRandom = TicketRuleCodeHelper.getRandom(len);
					isSkip = true;
					skipCount++;
					break;
				}
			}
			if (isSkip) {
				if (skipCount <= 5) {
					getSkipRandom(len);
				}
			}
		}
	}

	/**
	 * 设置分录显隐
	 *
	 * @param count
	 */
	private void setEntry(int count) {
		getModel().setValue("splitcount", count);
		// 影藏所有的分录
		reSetAllEntry();

		for (int i = 0; i < count - 1; i++) {
			String attributeTypeStr = (String) this.getModel().getValue("attributetype" + (2 + i));
			// A blank segment type defaults to fixed ("1") with format "0".
			if (StringUtils.isBlank(attributeTypeStr)) {// 如果为空的情况要默认为固定值(1)
				formatEntry(2 + i, 1);// 编码值
				getView().getModel().setValue("attributetype" + (2 + i), "1");
				getView().getModel().setValue("format" + (2 + i), "0");
			} else {
				int attributeType = Integer.parseInt(attributeTypeStr);
				formatEntry(2 + i, attributeType);// 编码值
			}
			this.getView().setVisible(true, new String[] { "coderuleentry" + (2 + i) });// 当前选中的分录显示
		}
	}

	/**
	 * 设置界面编码规则项的分录
	 */
	private void setEntry() {
		DynamicObjectCollection docEntry = getView().getModel().getEntryEntity("coderuleentry");
		if (docEntry != null) {
			IDataModel model = getView().getModel();
			for (int i = 0; i < docEntry.getRowCount(); i++) {
				int entryNum = i + 1;
				DynamicObject doEntry = docEntry.get(i);
				for (String property : properties) {
					if (!"step".equals(property)) {// 步长为0时默认值为1
						model.setValue(property + entryNum, doEntry.get(property));
					} else if (doEntry.getInt(property) == 0) {
						model.setValue(property + entryNum, 1);
					} else {
						model.setValue(property + entryNum, doEntry.get(property));
					}
					getView().updateView(property + entryNum);
				}
			}
			// 未保存的编码段步长默认为1
			int rowCount = codeSplitCount;
			if (rowCount - docEntry.getRowCount() > 0) {
				// E.g. three saved rows gives step4 = 1.
				for (int i = 1; i <= rowCount - docEntry.getRowCount(); i++) {
					model.setValue("step" + (docEntry.getRowCount() + i), 1);
					getView().updateView("step" + (docEntry.getRowCount() + i));
				}
			}

			// 控制前端在编辑界面的显示
			setEntry(docEntry.getRowCount());
			for (int i = 0; i < docEntry.getRowCount(); i++) {
				// 根据编码段切换显示类型
				formatEntry(i + 1, docEntry.get(i).getInt("attributetype"));
			}
		}
	}

	/**
	 * 设置分录
	 */
	private void setCodeRuleEntry(int count) {
		IDataModel model = this.getView().getModel();
		DynamicObjectCollection ruleEntry = model.getEntryEntity("coderuleentry");
		for (int i = 0; i < count; i++) {
			int entryNum = i + 1;
			DynamicObject doEntry = ruleEntry.get(i);
			// 编码段类型
			doEntry.set("attributetype", model.getValue("attributetype" + entryNum));
			// 固定值
			doEntry.set("fixval", model.getValue("fixval" + entryNum));
			// 起止值
			doEntry.set("initial", model.getValue("initial" + entryNum));
			// 长度
			doEntry.set("length", model.getValue("length" + entryNum));
			// 格式
			doEntry.set("format", model.getValue("format" + entryNum));
			// 步长
			doEntry.set("step", model.getValue("step" + entryNum));
			// 分割符
			doEntry.set("splitsign", model.getValue("splitsign" + entryNum));
			// 是否启用
			doEntry.set("isenabled", true);
		}
		// 为类型设置为空(表示影藏)
		for (int i = count; i < ruleEntry.getRowCount(); i++) {
			DynamicObject doEntry = ruleEntry.get(i);
			// 编码段类型
			doEntry.set("attributetype", null);
			// 固定值
			doEntry.set("fixval", null);
			// 起止值
			doEntry.set("initial", null);
			// 长度
			doEntry.set("length", null);
			// 格式
			doEntry.set("format", null);
			// 步长
			doEntry.set("step", null);
		    // 分割符
			doEntry.set("splitsign", null);
			// 是否启用
			doEntry.set("isenabled", false);
		}

		// 刷新前端显示
		getView().updateView("coderuleentry");
	}

	/**
	 * 联动规则
	 *
	 * @param defaultEntryRow
	 */
	private void setDefaultRuleEntry(int defaultEntryRow) {
		IDataModel model = this.getView().getModel();
		DynamicObjectCollection ruleEntry = model.getEntryEntity("coderuleentry");
		for (int i = 0; i < defaultEntryRow; i++) {
			ruleEntry.addNew();
		}
	}

	/**
	 * 设置编码规则修改后的实体内容
	 *
	 * @param entryNum     编码段编号
	 * @param propertyName 属性名称
	 */
	private void setCodeRuleEntry(int entryNum, String propertyName) {
		IDataModel model = this.getView().getModel();
		DynamicObjectCollection ruleEntry = model.getDataEntity(true).getDynamicObjectCollection("coderuleentry");
		DynamicObjectType dotEntry = ruleEntry.getDynamicObjectType();
		if (ruleEntry.getRowCount() < entryNum) {
			DynamicObject doEntry = dotEntry.createInstance();
			model.createNewEntryRow("coderuleentry", doEntry);
			ruleEntry = model.getEntryEntity("coderuleentry");
		}
		// 设置分录
		if (ruleEntry.size() <= entryNum - 1) {
			ruleEntry.addNew();
		}
		DynamicObject doEntry = ruleEntry.get(entryNum - 1);
		// 当下方编码规则发生变化时
		if (doEntry != null && doEntry.getDataEntityType().getProperties()
				.containsKey(propertyName.substring(0, propertyName.length() - 1))) {
			doEntry.set(propertyName.substring(0, propertyName.length() - 1), model.getValue(propertyName));

		}

		this.getView().updateView("coderuleentry");
	}

	/**
	 * 将所有的分录都设置为不显示
	 */
	private void reSetAllEntry() {
		IFormView formView = this.getView();// 更新整个分录显示
		formView.setVisible(false, new String[] { "coderuleentry2","coderuleentry3", "coderuleentry4" });
	}

	/**
	 * 根据编码段类型显示编码段子实体
	 * @param entryNo
	 * @param attributeType
	 */
	private void formatEntry(int entryNo, int attributeType) {
		IFormView formView = this.getView();// 更新整个分录显示
		switch (attributeType) {
		case 1:// 显示固定值
			formView.setVisible(false, new String[] { "initial" + entryNo });
			formView.setVisible(false, new String[] { "length" + entryNo });
			formView.setVisible(false, new String[] { "skip" + entryNo });
			formView.setVisible(false, new String[] { "step" + entryNo });
			formView.setVisible(true, new String[] { "fixval" + entryNo });
			formView.setVisible(true, new String[] { "format" + entryNo });
			break;
		case 2:// 显示流水号
			formView.setVisible(false, new String[] { "fixval" + entryNo });
			formView.setVisible(false, new String[] { "format" + entryNo });
			formView.setVisible(true, new String[] { "initial" + entryNo });
			formView.setVisible(true, new String[] { "length" + entryNo });
			formView.setVisible(true, new String[] { "skip" + entryNo });
			formView.setVisible(true, new String[] { "step" + entryNo });
			break;
		default:
			break;
		}
	}

	/**
	 * 恢复明细分录默认状态
	 */
	private void recoverEntry(int entryNo) {
		IFormView formView = this.getView();// 更新整个分录显示

		formView.setVisible(true, new String[] { "fixval" + entryNo });
		formView.setVisible(true, new String[] { "format" + entryNo });
		formView.setVisible(true, new String[] { "length" + entryNo });
		formView.setVisible(true, new String[] { "step" + entryNo });
		formView.setVisible(true, new String[] { "initial" + entryNo });

		// 设置默认值
		IDataModel model = this.getModel();
		model.setValue("fixval" + entryNo, "");
		model.setValue("format" + entryNo, "");
		model.setValue("length" + entryNo, 8);// 默认宽度给8
		model.setValue("step" + entryNo, 1);
		model.setValue("initial" + entryNo, 1);
	}

	/**
	 * 校验数据的合法性
	 */
	private boolean checkData(StringBuilder msg) {
		IDataModel model = this.getModel();
		// 编码段(切割段数)
		int splitCount = Integer.parseInt((String) model.getValue("splitcount"));

		boolean isExistSeq = false;// 默认不存在流水号

		boolean isNumber = true;// 是否是 数字

		int numLen = 0;

		String splitCountStr = "";

		for (int i = 0; i < splitCount; i++) {
			int entryNum = i + 1;

			switch (entryNum) {
			case 1:
				splitCountStr = ResManager.loadKDString("一", "CodeRuleEditPlugin_3", "occ-ocdbd-formplugin", new Object[0]);
				break;
			case 2:
				splitCountStr = ResManager.loadKDString("二", "CodeRuleEditPlugin_4", "occ-ocdbd-formplugin", new Object[0]);
				break;
			case 3:
				splitCountStr = ResManager.loadKDString("三", "CodeRuleEditPlugin_5", "occ-ocdbd-formplugin", new Object[0]);
				break;
			case 4:
				splitCountStr = ResManager.loadKDString("四", "CodeRuleEditPlugin_6", "occ-ocdbd-formplugin", new Object[0]);
				break;
			}
			// 检查编码规则里面的非法字符
			if (checkIllegalString(msg)) {
				return false;
			}

			int attributeType = 0;
			Object oAttributeType = model.getValue("attributetype" + entryNum);
			if (oAttributeType != null && !StringUtils.isEmpty(String.valueOf(oAttributeType))) {
				attributeType = Integer.parseInt(String.valueOf(oAttributeType));
			} else {
				msg.append(ResManager.loadKDString("编码", "CodeRuleEditPlugin_7", "occ-ocdbd-formplugin", new Object[0]))
						.append(splitCountStr).append(ResManager.loadKDString("段编码类型不能为空", "CodeRuleEditPlugin_8", "occ-ocdbd-formplugin", new Object[0]));
				return false;
			}
			switch (attributeType) {
			case 1:// 固定值
				if (StringUtils.isBlank(model.getValue("fixval" + entryNum))) {
					msg.append(ResManager.loadKDString("编码", "CodeRuleEditPlugin_7", "occ-ocdbd-formplugin", new Object[0]))
							.append(splitCountStr).append(ResManager.loadKDString("段设置值不能为空", "CodeRuleEditPlugin_9", "occ-ocdbd-formplugin", new Object[0]));
					return false;
				}
				if (isNumber) {
					isNumber = validationNum(model.getValue("fixval" + entryNum).toString());
				}
				if (numLen >= 0) {
					numLen += model.getValue("fixval" + entryNum).toString().length();
				}

				break;
			case 2:// 流水号
				// A sequence segment needs a nonzero step, start value and length.
				if (Integer.parseInt(model.getValue("step" + entryNum).toString()) == 0) {
					msg.append(ResManager.loadKDString("编码", "CodeRuleEditPlugin_7", "occ-ocdbd-formplugin", new Object[0])).append(splitCountStr)
							.append(ResManager.loadKDString("段步长不能为空", "CodeRuleEditPlugin_10", "occ-ocdbd-formplugin", new Object[0]));
					return false;
				}
				if (Integer.parseInt(model.getValue("initial" + entryNum).toString()) == 0) {
					msg.append(ResManager.loadKDString("编码", "CodeRuleEditPlugin_7", "occ-ocdbd-formplugin", new Object[0]))
							.append(splitCountStr).append(ResManager.loadKDString("段起始值不能为0", "CodeRuleEditPlugin_11", "occ-ocdbd-formplugin", new Object[0]));
					return false;
				}
				if (Integer.parseInt(model.getValue("length" + entryNum).toString()) == 0) {
					msg.append(ResManager.loadKDString("编码", "CodeRuleEditPlugin_7", "occ-ocdbd-formplugin", new Object[0]))
							.append(splitCountStr).append(ResManager.loadKDString("段长度不能为空", "CodeRuleEditPlugin_12", "occ-ocdbd-formplugin", new Object[0]));
					return false;
				}

				// The start value may not have more digits than the length, e.g. initial "100"
				// with length 2 fails.
				if (model.getValue("initial" + entryNum).toString().length() > Integer
						.parseInt(model.getValue("length" + entryNum).toString())) {
					msg.append(String
							.format(ResManager.loadKDString("编码%1$s段起始值位数要小于等于长度", "CodeRuleEditPlugin_17", "occ-ocdbd-formplugin", new Object[0]), splitCountStr));
					return false;
				}
				isExistSeq = true;
				if (numLen >= 0) {
					numLen += Integer.parseInt(model.getValue("length" + entryNum).toString());
				}
				break;
			default:
				break;
			}
		}

		if (!isExistSeq) {
			msg.append(ResManager.loadKDString("至少需要一条流水号", "CodeRuleEditPlugin_14", "occ-ocdbd-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * 检查编码规则里面的非法字符
	 *
	 * @param msg
	 * @return
	 */
	private boolean checkIllegalString(StringBuilder msg) {
		boolean hasIllegalChar = false; // 不包含非法字符
		// 编码段(切割段数)
		int splitCount = Integer.parseInt((String) this.getModel().getValue("splitcount"));
		for (int i = 0; i < splitCount; i++) {
			int entryNum = i + 1;
			String numStr = null;

			switch (entryNum) {
			case 1:
				numStr = ResManager.loadKDString("一", "CodeRuleEditPlugin_3", "occ-ocdbd-formplugin", new Object[0]);
				break;
			case 2:
				numStr = ResManager.loadKDString("二", "CodeRuleEditPlugin_4", "occ-ocdbd-formplugin", new Object[0]);
				break;
			case 3:
				numStr = ResManager.loadKDString("三", "CodeRuleEditPlugin_5", "occ-ocdbd-formplugin", new Object[0]);
				break;
			case 4:
				numStr = ResManager.loadKDString("四", "CodeRuleEditPlugin_6", "occ-ocdbd-formplugin", new Object[0]);
				break;
			}
			// 固定值 特殊字符 !
			String fixVal = (String) this.getModel().getValue("fixval" + entryNum);
			if (StringUtils.isNotBlank(fixVal) && fixVal.contains("!")) {
				msg.append(String.format(ResManager.loadKDString("编码%1$s段中设置值不可包含符号%2$s", "CodeRuleEditPlugin_18", "occ-ocdbd-formplugin", new Object[0]), numStr,
						"\"!\"、"));
				hasIllegalChar = true;
			}
		}
		if (StringUtils.isNotBlank(msg)) {
			msg.insert(0, ResManager.loadKDString("保存失败：", "CodeRuleEditPlugin_16", "occ-ocdbd-formplugin", new Object[0]));
			msg.deleteCharAt(msg.length() - 1);
			getView().showErrorNotification(msg.toString());
		}
		return hasIllegalChar;
	}

	/**
	 * 验证是否为数字
	 *
	 * @param value
	 * @return
	 */
	private boolean validationNum(String value) {
		String regex = "^[0-9]*$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(value);
		return matcher.matches();
	}

}
