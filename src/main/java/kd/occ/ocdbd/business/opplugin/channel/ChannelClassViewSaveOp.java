/*
 * Applies a class tree edit, passed in the operation option _channelclass_option_params_, to
 * ocdbd_channel_class records inside the operation's transaction. It handles deleted nodes first,
 * then moved nodes, then added ones. All three steps use one map from node id (a customer class
 * id) to channel class record, so later steps see records loaded or created earlier. setParent
 * writes the parent link, long number and level, saves the record, and keeps the isleaf flags of
 * the old and new parents in step.
 */
package kd.occ.ocdbd.business.opplugin.channel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 渠道分类视图保存：按页面传来的移除、更新、新增节点写渠道分类（节点ID为客户分类ID）
 */
public class ChannelClassViewSaveOp extends AbstractOperationServicePlugIn {

	private static final String CHANNEL_CLASS = "ocdbd_channel_class";

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String params = this.getOption().getVariableValue("_channelclass_option_params_");
		// A blank or missing option means this operation writes nothing.
		if (StringUtils.isBlank(params)) {
			return;
		}
		JSONObject paramMap = JSON.parseObject(params);
		// 节点ID -> 渠道分类
		Map<String, DynamicObject> nodeClassMap = new HashMap<>();
		String deleteNodes = paramMap.getString("_deleteNode_");
		if (StringUtils.isNotBlank(deleteNodes)) {
			// Only the keys of the _deleteNode_ object are read, as node ids; a node without a
			// channel class is skipped.
			for (String nodeId : JSON.parseObject(deleteNodes).keySet()) {
				DynamicObject channelClass = this.getClassByNode(nodeId, nodeClassMap);
				if (channelClass != null) {
					DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(CHANNEL_CLASS), new Object[] {channelClass.getPkValue()});
					// Dropping the entry means a node deleted and then added in the same call is
					// created anew instead of being skipped below.
					nodeClassMap.remove(nodeId);
				}
			}
		}
		String updateNodes = paramMap.getString("_updateNode_");
		if (StringUtils.isNotBlank(updateNodes)) {
			for (JSONObject node : JSON.parseArray(updateNodes, JSONObject.class)) {
				// Each updated node is reparented to its parentid; an id with no channel class is
				// ignored.
				DynamicObject channelClass = this.getClassByNode(node.getString("id"), nodeClassMap);
				if (channelClass != null) {
					this.setParent(channelClass, node.getString("parentid"), nodeClassMap);
				}
			}
		}
		String addNodes = paramMap.getString("_addNode_");
		if (StringUtils.isNotBlank(addNodes)) {
			// 已按层级从上到下排序，上级先于下级新增
			List<JSONObject> nodeList = JSON.parseArray(addNodes, JSONObject.class);
			for (JSONObject node : nodeList) {
				String nodeId = node.getString("id");
				// 移除后重新添加的已有分类已按更新节点改了上级
				if (nodeClassMap.containsKey(nodeId)) {
					continue;
				}
				DynamicObject channelClass = BusinessDataServiceHelper.newDynamicObject(CHANNEL_CLASS);
				// The id is set before setParent saves the record, so children added later in the
				// list can point at it through the map.
				channelClass.set("id", ID.genLongId());
				channelClass.set("number", node.getString("number"));
				channelClass.set("name", node.getString("text"));
				channelClass.set("classstandard", node.getLong("classstandard"));
				channelClass.set("classstype", "A");
				// nodeId must be numeric; Long.parseLong throws NumberFormatException otherwise.
				channelClass.set("customerclassid", Long.parseLong(nodeId));
				// New classes start as leaves; setParent clears isleaf again when a later node in
				// the list names this one as parent.
				channelClass.set("isleaf", Boolean.TRUE);
				channelClass.set("enable", "1");
				// Put into the map before setParent, so any following child finds this record as
				// its parent.
				nodeClassMap.put(nodeId, channelClass);
				this.setParent(channelClass, node.getString("parentid"), nodeClassMap);
			}
		}
	}

	//设置上级：上级为新增节点时取其渠道分类，否则为已有渠道分类ID；同步长编码、级次、上级的叶子标识
	private void setParent(DynamicObject channelClass, String parentId, Map<String, DynamicObject> nodeClassMap) {
		DynamicObject parent = nodeClassMap.get(parentId);
		// A parent not in the map is loaded with parentid used as a channel class primary key; a
		// blank parentid or "0" makes the node top level.
		if (parent == null && StringUtils.isNotBlank(parentId) && !"0".equals(parentId)) {
			parent = BusinessDataServiceHelper.loadSingle(Long.parseLong(parentId), CHANNEL_CLASS);
		}
		DynamicObject oldParent = channelClass.getDynamicObject("parent");
		String number = channelClass.getString("number");
		if (parent == null) {
			// At top level the parent is 0, the long number equals the node's own number, and the
			// level is 1.
			channelClass.set("parent", 0L);
			channelClass.set("longnumber", number);
			channelClass.set("level", 1);
		} else {
			channelClass.set("parent", parent.getPkValue());
			// Long numbers join ancestor numbers with '!': parent 01 at level 1 and number 0101
			// give 01!0101 at level 2.
			channelClass.set("longnumber", parent.getString("longnumber") + "!" + number);
			channelClass.set("level", parent.getInt("level") + 1);
			parent.set("isleaf", Boolean.FALSE);
			// The parent is saved on every attach so that it stops being a leaf in the database.
			SaveServiceHelper.save(new DynamicObject[] {parent});
		}
		// The child is saved before the check below, so the check no longer finds it under its old
		// parent.
		SaveServiceHelper.save(new DynamicObject[] {channelClass});
		// 原上级没有下级时恢复为叶子
		if (oldParent != null && !QueryServiceHelper.exists(CHANNEL_CLASS, new QFilter[] {new QFilter("parent", "=", oldParent.getPkValue())})) {
			// The old parent is reloaded by primary key before isleaf is set, instead of saving
			// the object referenced by channelClass.
			oldParent = BusinessDataServiceHelper.loadSingle(oldParent.getPkValue(), CHANNEL_CLASS);
			oldParent.set("isleaf", Boolean.TRUE);
			SaveServiceHelper.save(new DynamicObject[] {oldParent});
		}
	}

	private DynamicObject getClassByNode(String nodeId, Map<String, DynamicObject> nodeClassMap) {
		// Looks up by customerclassid and loads only the fields this class uses. computeIfAbsent
		// stores nothing when the record is missing, so a missing node is queried again on every
		// call.
		return nodeClassMap.computeIfAbsent(nodeId, id -> BusinessDataServiceHelper.loadSingle(CHANNEL_CLASS, "id,number,parent,longnumber,level,isleaf",
				new QFilter[] {new QFilter("customerclassid", "=", Long.parseLong(id))}));
	}
}
