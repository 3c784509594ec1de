/*
 * Stand-in: replaces the account and group side of the app's remote server, as called by
 * net/AccountServiceClient (register, login, logout, account info, group create/join/quit/search/
 * info, member update/expel, group types). Users, devices (tokens), groups and memberships live in
 * memory. Wire names follow the app's accountservice classes.
 */
package stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import stub.server.StubServer.ApiError;
import stub.server.StubServer.Req;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import static stub.server.StubServer.JSON;

final class Accounts {
    static final long QUOTA = 2147483648L;
    static final int OWNER = 0, ADMIN = 10, MEMBER = 20, PENDING = 90;
    static final Map<Integer, String> TYPES = new LinkedHashMap<>(Map.of(0, "Personal space"));
    static {
        TYPES.put(10, "Private");
        TYPES.put(20, "Searchable");
        TYPES.put(30, "Restricted");
        TYPES.put(40, "Public");
    }
    static final SecureRandom RANDOM = new SecureRandom();

    static final class User {
        String id, name, displayName, email, password;
        long registered;
    }

    static final class Device {
        String id, name, token, userId;
        long linked;
    }

    static final class Rel {
        int position;
        String remark;
        long created;
    }

    static final class Group {
        String id, name, description;
        final List<String> tags = new ArrayList<>();
        int type, status;
        boolean visible;
        long established;
        final Map<String, Rel> members = new LinkedHashMap<>();
        final TreeMap<String, Storage.Node> files = new TreeMap<>();

        Group() {
            Storage.Node root = new Storage.Node();
            root.dir = true;
            root.created = root.modified = System.currentTimeMillis();
            files.put("/", root);
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    int lastId;

    static String randomToken() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    // ---- lookups and checks ----

    Device device(Req r) {
        String token = r.p("token");
        Device d = token == null ? null : devices.get(token);
        if (d == null) throw new ApiError(40100001, "invalid or missing token", "Please log in again.");
        return d;
    }

    User auth(Req r) {
        return users.get(device(r).userId);
    }

    Group group(String gid) {
        Group g = groups.get(gid);
        if (g == null) throw new ApiError(40402001, "no such group " + gid, "The group does not exist.");
        return g;
    }

    /** The caller's relation, which must be approved (owner, administrator or member). */
    static Rel approved(Group g, User u) {
        Rel rel = g.members.get(u.id);
        if (rel == null || rel.position == PENDING) {
            throw new ApiError(40310001, "not an approved member of " + g.id, "You are not an approved member of this group.");
        }
        return rel;
    }

    static void manager(Group g, User u) {
        if (approved(g, u).position > ADMIN) throw noRights();
    }

    static ApiError noRights() {
        return new ApiError(40302001, "not allowed", "You are not allowed to do this.");
    }

    static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new ApiError(40000001, "missing " + name, "Please fill in all required fields.");
        }
        return value.trim();
    }

    static String text(JsonNode n, String name) {
        JsonNode v = n.get(name);
        return v == null || v.isNull() ? null : v.asText();
    }

    // ---- JSON ----

    static ObjectNode relJson(Rel rel) {
        ObjectNode n = JSON.createObjectNode();
        n.put("position", rel.position);
        n.put("remark", rel.remark);
        n.put("created", rel.created);
        return n;
    }

    static ObjectNode userJson(User u, Rel rel) {
        ObjectNode n = JSON.createObjectNode();
        n.put("user_id", u.id);
        n.put("user_name", u.name);
        n.put("display_name", u.displayName);
        n.put("email", u.email);
        n.put("role", 20);
        n.put("registered", u.registered);
        n.put("groups_can_own", 10);
        if (rel != null) n.set("relation", relJson(rel));
        return n;
    }

    static ObjectNode groupJson(Group g, Rel rel) {
        ObjectNode n = JSON.createObjectNode();
        n.put("group_id", g.id);
        n.put("group_name", g.name);
        n.put("description", g.description);
        ArrayNode tags = n.putArray("tags");
        g.tags.forEach(tags::add);
        n.put("type", g.type);
        n.put("type_str", TYPES.get(g.type));
        n.put("status", g.status);
        n.put("established", g.established);
        n.put("visible_to_search", g.visible);
        if (rel != null) n.set("relation", relJson(rel));
        return n;
    }

    static ObjectNode deviceJson(Device d) {
        ObjectNode n = JSON.createObjectNode();
        n.put("device_id", d.id);
        n.put("device_name", d.name);
        n.put("token", d.token);
        n.put("linked", d.linked);
        return n;
    }

    static ObjectNode usageJson(Group g) {
        long used = 0;
        for (Storage.Node node : g.files.values()) used += node.size();
        ObjectNode n = JSON.createObjectNode();
        n.put("used", used);
        n.put("quota", QUOTA);
        return n;
    }

    static ObjectNode list(String key, List<ObjectNode> items, long offset) {
        ObjectNode n = JSON.createObjectNode();
        n.put("offset", offset);
        n.put("count", items.size());
        n.putArray(key).addAll(items);
        return n;
    }

    // ---- account ----

    Device newDevice(User u, String name) {
        Device d = new Device();
        d.id = "d" + (++lastId);
        d.name = name;
        d.token = randomToken();
        d.userId = u.id;
        d.linked = System.currentTimeMillis();
        devices.put(d.token, d);
        return d;
    }

    ObjectNode register(Req r) {
        JsonNode body = r.json();
        String name = required(text(body, "user_name"), "user_name");
        for (User other : users.values()) {
            if (other.name.equals(name)) {
                throw new ApiError(40901001, "user name taken", "This user name is already taken.");
            }
        }
        User u = new User();
        u.id = "u" + (++lastId);
        u.name = name;
        u.displayName = text(body, "display_name");
        u.email = text(body, "email");
        u.password = required(r.p("password"), "password");
        u.registered = System.currentTimeMillis();
        users.put(u.id, u);
        Group home = new Group();
        home.id = u.id;
        home.name = u.name;
        home.type = 0;
        home.established = u.registered;
        home.members.put(u.id, newRel(OWNER, null));
        groups.put(home.id, home);
        return deviceJson(newDevice(u, r.p("device_name")));
    }

    ObjectNode login(Req r) {
        String name = r.p("user_name");
        for (User u : users.values()) {
            if (u.name.equals(name) && u.password.equals(r.p("password"))) {
                return deviceJson(newDevice(u, r.p("device_name")));
            }
        }
        throw new ApiError(40100002, "wrong user name or password", "Wrong user name or password.");
    }

    ObjectNode logout(Req r) {
        Device d = device(r);
        devices.remove(d.token);
        return deviceJson(d);
    }

    ObjectNode info(Req r) {
        Device d = device(r);
        User u = users.get(d.userId);
        ObjectNode n = userJson(u, null);
        n.set("usage", usageJson(groups.get(u.id)));
        List<ObjectNode> mine = new ArrayList<>();
        mine.add(groupJson(groups.get(u.id), groups.get(u.id).members.get(u.id)));
        for (Group g : groups.values()) {
            Rel rel = g.members.get(u.id);
            if (rel != null && !g.id.equals(u.id)) mine.add(groupJson(g, rel));
        }
        n.set("groups", list("groups", mine, 0));
        n.set("device", deviceJson(d));
        return n;
    }

    // ---- groups ----

    static Rel newRel(int position, String remark) {
        Rel rel = new Rel();
        rel.position = position;
        rel.remark = remark;
        rel.created = System.currentTimeMillis();
        return rel;
    }

    ArrayNode groupTypes(Req r) {
        device(r);
        ArrayNode a = JSON.createArrayNode();
        TYPES.forEach((type, name) -> {
            if (type != 0) a.addObject().put("type", type).put("type_str", name);
        });
        return a;
    }

    ObjectNode createGroup(Req r) {
        User u = auth(r);
        JsonNode body = r.json();
        Group g = new Group();
        g.name = required(text(body, "group_name"), "group_name");
        g.description = text(body, "description");
        for (JsonNode tag : body.path("tags")) {
            if (!tag.asText().trim().isEmpty()) g.tags.add(tag.asText().trim());
        }
        g.type = body.path("type").asInt(-1);
        if (g.type == 0 || !TYPES.containsKey(g.type)) {
            throw new ApiError(40000001, "bad group type", "Please choose a group type.");
        }
        g.visible = body.path("visible_to_search").asBoolean(false);
        g.established = System.currentTimeMillis();
        g.id = "g" + (++lastId);
        Rel rel = newRel(OWNER, null);
        g.members.put(u.id, rel);
        groups.put(g.id, g);
        return groupJson(g, rel);
    }

    ObjectNode join(Req r, String gid) {
        User u = auth(r);
        Group g = group(gid);
        if (g.type == 0) throw noRights();
        Rel rel = g.members.get(u.id);
        if (rel == null) {
            rel = newRel(PENDING, text(r.json(), "remark"));
            g.members.put(u.id, rel);
        }
        return groupJson(g, rel);
    }

    ObjectNode quit(Req r, String gid) {
        User u = auth(r);
        Group g = group(gid);
        Rel rel = g.members.get(u.id);
        if (rel == null) throw new ApiError(40310001, "not a member", "You are not a member of this group.");
        if (g.type == 0) throw noRights();
        if (rel.position == OWNER) {
            if (!"true".equals(r.p("disband"))) throw noRights();
            groups.remove(g.id);
        } else {
            g.members.remove(u.id);
        }
        return groupJson(g, rel);
    }

    ObjectNode search(Req r) {
        User u = auth(r);
        String query = r.p("query") == null ? "" : r.p("query").toLowerCase(Locale.ROOT);
        long offset = r.num("offset", 0), count = r.num("count", Integer.MAX_VALUE), seen = 0;
        List<ObjectNode> found = new ArrayList<>();
        for (Group g : groups.values()) {
            if (!g.visible || g.status != 0 || g.type == 0 || found.size() >= count) continue;
            String all = (g.name + "\n" + g.description + "\n" + String.join("\n", g.tags)).toLowerCase(Locale.ROOT);
            if (all.contains(query) && seen++ >= offset) found.add(groupJson(g, g.members.get(u.id)));
        }
        return list("groups", found, offset);
    }

    ObjectNode groupInfo(Req r, String gid) {
        User u = auth(r);
        Group g = group(gid);
        Rel rel = approved(g, u);
        ObjectNode n = groupJson(g, rel);
        n.set("usage", usageJson(g));
        List<ObjectNode> members = new ArrayList<>();
        g.members.forEach((id, m) -> members.add(userJson(users.get(id), m)));
        n.set("users", list("users", members, 0));
        return n;
    }

    Rel target(Group g, String uid) {
        Rel rel = g.members.get(uid);
        if (rel == null) throw new ApiError(40401001, "no such user in group", "The user is not in this group.");
        if (rel.position == OWNER) throw noRights();
        return rel;
    }

    ObjectNode updateUser(Req r, String gid, String uid) {
        User u = auth(r);
        Group g = group(gid);
        manager(g, u);
        Rel rel = target(g, uid);
        JsonNode body = r.json();
        if (body.hasNonNull("position")) rel.position = body.get("position").asInt();
        if (body.hasNonNull("remark")) rel.remark = body.get("remark").asText();
        return userJson(users.get(uid), rel);
    }

    ObjectNode expel(Req r, String gid) {
        User u = auth(r);
        Group g = group(gid);
        manager(g, u);
        String uid = r.p("user_id");
        target(g, uid);
        g.members.remove(uid);
        return userJson(users.get(uid), null);
    }
}
