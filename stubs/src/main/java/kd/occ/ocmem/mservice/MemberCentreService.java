/* Stand-in for the Kingdee Cosmic platform: the member centre (app ocmem), the sign-in service another app serves, reached
   through DispatchServiceHelper; it keeps members, addresses, points and tags in its own table of the store and answers
   each call from its input and what earlier calls stored, written from the callers. */
package kd.occ.ocmem.mservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.H2Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MemberCentreService {
    private static final String USER = "user", ADDRESS = "address", POINT = "point", GROUP = "taggroup", TAG = "tag", USERTAG = "usertag";

    // ---- users ----
    public JSONObject registerByMobile(String json) { return register(in(json), "mobile", "mobile"); }
    public JSONObject registerByPOS(String json) {
        JSONObject request = in(json);
        request.put("channelId", request.remove("storeId"));
        return register(request, "mobile", "pos");
    }
    public JSONObject registerByWechat(String json) { return register(in(json), "openId", "wechat"); }

    private JSONObject register(JSONObject request, String key, String source) {
        if (isEmpty(request.getString(key))) {
            return fail(key + " 不能为空");
        }
        for (String unique : new String[] {"mobile", "openId"}) {
            if (!isEmpty(request.getString(unique)) && find(USER, unique, request.getString(unique)) != null) {
                return fail(unique + " " + request.getString(unique) + " 已注册");
            }
        }
        request.put("source", source);
        request.put("enable", true);
        JSONObject user = add(USER, request);
        return ok(data("userId", user.get("id")));
    }

    public JSONObject loginByMobile(String json) {
        JSONObject request = in(json);
        JSONObject user = find(USER, "mobile", request.getString("mobile"));
        if (user == null) {
            return fail("手机号 " + request.getString("mobile") + " 未注册");
        }
        if (isEmpty(request.getString("verifyCode"))) {
            return fail("验证码不能为空");
        }
        return login(user);
    }

    public JSONObject loginByIdentifierAndPwd(String json) {
        JSONObject request = in(json);
        String identifier = request.getString("identifier");
        JSONObject user = all(USER).stream().filter(u -> Objects.equals(identifier, u.getString("mobile"))
                || Objects.equals(identifier, u.getString("id"))).findFirst().orElse(null);
        if (user == null) {
            return fail("用户 " + identifier + " 不存在");
        }
        if (!Objects.equals(user.getString("password"), request.getString("password"))) {
            return fail("密码错误");
        }
        return login(user);
    }

    private JSONObject login(JSONObject user) {
        return user.getBooleanValue("enable") ? ok(view(user)) : fail("用户已禁用");
    }

    public JSONObject queryUserById(String json) {
        JSONObject user = user(in(json));
        return user == null ? noUser(json) : ok(view(user));
    }

    public JSONObject queryWechatUserById(String json) {
        JSONObject user = user(in(json));
        if (user == null) {
            return noUser(json);
        }
        return isEmpty(user.getString("openId")) ? fail("用户未绑定微信")
                : ok(data("userId", user.get("id"), "openId", user.get("openId"), "unionId", user.get("unionId"), "nickName", user.get("nickName")));
    }

    public JSONObject queryWechatOpenId(String json) {
        JSONObject user = user(in(json));
        if (user == null) {
            return noUser(json);
        }
        return isEmpty(user.getString("openId")) ? fail("用户未绑定微信") : ok(data("openId", user.get("openId")));
    }

    public JSONObject updateUserById(String json) {
        JSONObject request = in(json);
        JSONObject user = user(request);
        if (user == null) {
            return noUser(json);
        }
        copy(request, user, "name", "gender", "birthday", "email");
        put(USER, user);
        return ok(view(user));
    }

    public JSONObject bindMobile(String json) {
        JSONObject request = in(json);
        JSONObject user = user(request);
        if (user == null) {
            return noUser(json);
        }
        JSONObject other = find(USER, "mobile", request.getString("mobile"));
        if (other != null && !other.getString("id").equals(user.getString("id"))) {
            return fail("手机号 " + request.getString("mobile") + " 已被其他用户绑定");
        }
        user.put("mobile", request.getString("mobile"));
        put(USER, user);
        return ok(view(user));
    }

    public JSONObject queryUserByCondition(String json) {
        JSONObject request = in(json);
        return ok(all(USER).stream().filter(u -> request.keySet().stream().allMatch(k -> request.get(k) == null
                || Objects.equals(request.getString(k), u.getString(k)))).map(this::view).collect(Collectors.toList()));
    }

    public JSONObject queryUserEnableByIds(String json) {
        JSONArray ids = in(json).getJSONArray("userIds");
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            JSONObject user = get(USER, ids.getLong(i));
            if (user != null) {
                result.add(data("userId", user.get("id"), "enable", user.get("enable")));
            }
        }
        return ok(result);
    }

    public JSONObject getChannelConsultant(String json) {
        JSONObject request = in(json);
        JSONObject user = user(request);
        if (user == null) {
            return noUser(json);
        }
        if (user.get("consultantId") == null || !Objects.equals(user.getString("channelId"), request.getString("channelId"))) {
            return fail("会员在渠道 " + request.get("channelId") + " 下没有导购");
        }
        return ok(data("userId", user.get("id"), "channelId", user.get("channelId"), "consultantId", user.get("consultantId")));
    }

    // ---- addresses ----
    public JSONObject addAddress(String json) {
        JSONObject request = in(json);
        if (user(request) == null) {
            return noUser(json);
        }
        boolean first = addresses(request.getLong("userId")).isEmpty();
        request.put("isDefault", first || request.getBooleanValue("isDefault"));
        JSONObject address = add(ADDRESS, request);
        keepOneDefault(address);
        return ok(address);
    }

    public JSONObject updateAddress(String json) {
        JSONObject request = in(json);
        JSONObject address = get(ADDRESS, request.getLong("addressId"));
        if (address == null) {
            return fail("地址 " + request.get("addressId") + " 不存在");
        }
        copy(request, address, "contact", "phone", "address", "addressType", "isDefault");
        put(ADDRESS, address);
        keepOneDefault(address);
        return ok(address);
    }

    private void keepOneDefault(JSONObject address) {
        if (address.getBooleanValue("isDefault")) {
            for (JSONObject other : addresses(address.getLong("userId"))) {
                if (!other.getString("id").equals(address.getString("id")) && other.getBooleanValue("isDefault")) {
                    other.put("isDefault", false);
                    put(ADDRESS, other);
                }
            }
        }
    }

    public JSONObject queryAddressList(String json) {
        return ok(addresses(in(json).getLong("userId")));
    }

    public JSONObject queryDefaultAddressByUserId(String json) {
        return addresses(in(json).getLong("userId")).stream().filter(a -> a.getBooleanValue("isDefault"))
                .findFirst().map(this::ok).orElse(fail("用户没有默认地址"));
    }

    public JSONObject queryAddressById(String json) {
        JSONObject address = get(ADDRESS, in(json).getLong("addressId"));
        return address == null ? fail("地址不存在") : ok(address);
    }

    public JSONObject deleteAddressById(String json) {
        Long id = in(json).getLong("addressId");
        if (get(ADDRESS, id) == null) {
            return fail("地址不存在");
        }
        remove(ADDRESS, id);
        return ok(data("addressId", id));
    }

    private List<JSONObject> addresses(Long userId) {
        return all(ADDRESS).stream().filter(a -> Objects.equals(a.getLong("userId"), userId)).collect(Collectors.toList());
    }

    // ---- dictionaries: the platform's assistant data of the group ----
    public JSONObject queryNationalityList() { return dictionary("nationality"); }
    public JSONObject queryOccupationList() { return dictionary("occupation"); }
    public JSONObject queryEducationList() { return dictionary("education"); }
    public JSONObject queryMonthlyIncomeList() { return dictionary("monthlyincome"); }
    public JSONObject queryVipTypeList() { return dictionary("viptype"); }
    public JSONObject queryAddressTypeList() { return dictionary("addresstype"); }
    public JSONObject queryAnniversaryTypeList() { return dictionary("anniversarytype"); }
    public JSONObject queryIDCardTypeList() { return dictionary("idcardtype"); }

    private JSONObject dictionary(String group) {
        List<JSONObject> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_assistantdata_detail", "number,name",
                new QFilter("group.number", "=", group).toArray(), "number")) {
            items.add(data("number", row.getString("number"), "name", row.getString("name")));
        }
        return ok(items);
    }

    // ---- points ----
    public JSONObject pointReward(String json) {
        JSONObject request = in(json);
        JSONObject user = user(request);
        if (user == null) {
            return noUser(json);
        }
        int balance = points(request.getLong("userId"), request.getLong("channelId"));
        if (balance + request.getIntValue("points") < 0) {
            return fail("积分不足，可用积分 " + balance);
        }
        add(POINT, request);
        return ok(data("userId", user.get("id"), "channelId", request.get("channelId"), "points", balance + request.getIntValue("points")));
    }

    public JSONObject queryPointCostRule(String json) {
        JSONObject request = in(json);
        if (user(request) == null) {
            return noUser(json);
        }
        return ok(data("userId", request.get("userId"), "channelId", request.get("channelId"), "availablePoints", points(request.getLong("userId"), request.getLong("channelId"))));
    }

    private int points(Long userId, Long channelId) {
        return all(POINT).stream().filter(p -> Objects.equals(p.getLong("userId"), userId)
                && (channelId == null || Objects.equals(p.getLong("channelId"), channelId))).mapToInt(p -> p.getIntValue("points")).sum();
    }

    // ---- tags ----
    public JSONObject addTagGroup(String json) {
        JSONObject request = in(json);
        if (isEmpty(request.getString("number"))) {
            return fail("标签组编码不能为空");
        }
        if (find(GROUP, "number", request.getString("number")) != null) {
            return fail("标签组 " + request.getString("number") + " 已存在");
        }
        return ok(data("groupId", add(GROUP, request).get("id")));
    }

    public JSONObject modifyTagGroup(String json) {
        JSONObject request = in(json);
        JSONObject group = get(GROUP, request.getLong("groupId"));
        if (group == null) {
            return fail("标签组 " + request.get("groupId") + " 不存在");
        }
        copy(request, group, "name");
        put(GROUP, group);
        return ok(group);
    }

    public JSONObject syncTags(String json) {
        JSONObject request = in(json);
        Long groupId = request.getLong("groupId");
        if (get(GROUP, groupId) == null) {
            return fail("标签组 " + groupId + " 不存在");
        }
        JSONArray names = request.getJSONArray("tagNames");
        for (int i = 0; names != null && i < names.size(); i++) {
            String name = names.getString(i);
            if (all(TAG).stream().noneMatch(t -> Objects.equals(t.getLong("groupId"), groupId) && name.equals(t.getString("name")))) {
                add(TAG, data("groupId", groupId, "name", name));
            }
        }
        return ok(all(TAG).stream().filter(t -> Objects.equals(t.getLong("groupId"), groupId)).collect(Collectors.toList()));
    }

    public JSONObject syncUserTags(String json) {
        JSONObject request = in(json);
        if (user(request) == null) {
            return noUser(json);
        }
        JSONArray tagIds = request.getJSONArray("tagIds") == null ? new JSONArray() : request.getJSONArray("tagIds");
        for (int i = 0; i < tagIds.size(); i++) {
            if (get(TAG, tagIds.getLong(i)) == null) {
                return fail("标签 " + tagIds.get(i) + " 不存在");
            }
        }
        userTags(request.getLong("userId"), null).forEach(t -> remove(USERTAG, t.getLong("id")));
        for (int i = 0; i < tagIds.size(); i++) {
            add(USERTAG, data("userId", request.getLong("userId"), "tagId", tagIds.getLong(i)));
        }
        return ok(data("userId", request.get("userId"), "tagIds", tagIds));
    }

    public JSONObject addUserTag(String json) {
        JSONObject request = in(json);
        if (user(request) == null) {
            return noUser(json);
        }
        if (get(TAG, request.getLong("tagId")) == null) {
            return fail("标签 " + request.get("tagId") + " 不存在");
        }
        if (!userTags(request.getLong("userId"), request.getLong("tagId")).isEmpty()) {
            return fail("用户已有标签 " + request.get("tagId"));
        }
        add(USERTAG, data("userId", request.getLong("userId"), "tagId", request.getLong("tagId")));
        return ok(data("userId", request.get("userId"), "tagId", request.get("tagId")));
    }

    public JSONObject deleteUserTag(String json) {
        JSONObject request = in(json);
        List<JSONObject> links = userTags(request.getLong("userId"), request.getLong("tagId"));
        if (links.isEmpty()) {
            return fail("用户没有标签 " + request.get("tagId"));
        }
        links.forEach(t -> remove(USERTAG, t.getLong("id")));
        return ok(data("userId", request.get("userId"), "tagId", request.get("tagId")));
    }

    public JSONObject queryUsersByTagId(String json) {
        Long tagId = in(json).getLong("tagId");
        if (get(TAG, tagId) == null) {
            return fail("标签 " + tagId + " 不存在");
        }
        return ok(all(USERTAG).stream().filter(t -> Objects.equals(t.getLong("tagId"), tagId)).map(t -> t.get("userId")).collect(Collectors.toList()));
    }

    private List<JSONObject> userTags(Long userId, Long tagId) {
        return all(USERTAG).stream().filter(t -> Objects.equals(t.getLong("userId"), userId)
                && (tagId == null || Objects.equals(t.getLong("tagId"), tagId))).collect(Collectors.toList());
    }

    // ---- answers ----
    private static JSONObject in(String json) { return JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField); }

    private JSONObject user(JSONObject request) { return get(USER, request.getLong("userId")); }
    private JSONObject noUser(String json) { return fail("用户 " + in(json).get("userId") + " 不存在"); }

    private JSONObject view(JSONObject user) {
        JSONObject view = new JSONObject(new java.util.LinkedHashMap<>(user));
        view.remove("password");
        return view;
    }

    private JSONObject ok(Object data) { return data("success", true, "message", "", "data", data); }
    private JSONObject fail(String message) { return data("success", false, "message", message, "data", null); }

    private static JSONObject data(Object... keyValues) {
        JSONObject obj = new JSONObject(new java.util.LinkedHashMap<>());
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.put((String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static void copy(JSONObject from, JSONObject to, String... keys) {
        for (String key : keys) {
            if (from.get(key) != null) {
                to.put(key, from.get(key));
            }
        }
    }

    private static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }

    // ---- the member centre's own table: one row of JSON per record ----
    private static void ensure() {
        H2Store.update("CREATE TABLE IF NOT EXISTS t_ocmem_mc_record (fkind VARCHAR(20), fid BIGINT, fjson VARCHAR(4000))");
    }

    private static List<JSONObject> all(String kind) {
        ensure();
        List<JSONObject> rows = new ArrayList<>();
        for (Map<String, Object> row : H2Store.select("SELECT fjson FROM t_ocmem_mc_record WHERE fkind = ? ORDER BY fid", kind)) {
            rows.add(JSON.parseObject((String) row.get("fjson"), com.alibaba.fastjson.parser.Feature.OrderedField));
        }
        return rows;
    }

    private static JSONObject get(String kind, Long id) {
        return id == null ? null : all(kind).stream().filter(r -> id.equals(r.getLong("id"))).findFirst().orElse(null);
    }

    private static JSONObject find(String kind, String key, String value) {
        return value == null ? null : all(kind).stream().filter(r -> value.equals(r.getString(key))).findFirst().orElse(null);
    }

    private static JSONObject add(String kind, JSONObject record) {
        long id = all(kind).stream().mapToLong(r -> r.getLongValue("id")).max().orElse(0L) + 1;
        JSONObject stored = data("id", id);
        record.forEach((k, v) -> {
            if (v != null && !"id".equals(k)) {
                stored.put(k, v);
            }
        });
        H2Store.update("INSERT INTO t_ocmem_mc_record (fkind, fid, fjson) VALUES (?, ?, ?)", kind, id, stored.toJSONString());
        return stored;
    }

    private static void put(String kind, JSONObject record) {
        H2Store.update("UPDATE t_ocmem_mc_record SET fjson = ? WHERE fkind = ? AND fid = ?", record.toJSONString(), kind, record.getLong("id"));
    }

    private static void remove(String kind, Long id) {
        H2Store.update("DELETE FROM t_ocmem_mc_record WHERE fkind = ? AND fid = ?", kind, id);
    }
}
