// Stand-in for the host platform: reads a form's or entity's metadata file (src/main/resources/forms/<id>.json):
// the entity it stores into, its plug-ins, fields, entries, controls, toolbar items and operations.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;

public class Metadata {

    private static final Map<String, Metadata> CACHE = new HashMap<>();

    private final String id;
    private final JSONObject json;
    private final MainEntityType type;

    private Metadata(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.type = new MainEntityType(json.getString("entity") != null ? json.getString("entity") : id);
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                MainEntityType entry = new MainEntityType(key);
                addFields(entry, entries.getJSONObject(key));
                type.addEntry(entry);
            }
        }
    }

    /** The metadata of a form or entity; a form id with no file gives an empty form. */
    public static synchronized Metadata get(String id) {
        return CACHE.computeIfAbsent(id.toLowerCase(), key -> {
            try (InputStream in = Metadata.class.getResourceAsStream("/forms/" + key + ".json")) {
                String text = in == null ? "{}" : new String(readAll(in), StandardCharsets.UTF_8);
                return new Metadata(key, JSON.parseObject(text, Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void addFields(MainEntityType target, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object spec = fields.get(key);
            JSONObject f = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject().fluentPut("type", spec);
            String fieldType = f.getString("type");
            Object dflt = f.containsKey("default") ? f.get("default") : "";
            FieldProp field;
            if ("combo".equals(fieldType) || "mulcombo".equals(fieldType)) {
                List<ValueMapItem> items = new ArrayList<>();
                JSONObject values = f.getJSONObject("items");
                if (values != null) {
                    values.forEach((value, caption) -> items.add(new ValueMapItem(new LocaleString(String.valueOf(caption)), value)));
                }
                field = new ComboProp(key, fieldType, f.getString("name"), dflt, items);
            } else if (fieldType != null && fieldType.endsWith("basedata")) {
                field = new BasedataProp(key, fieldType, f.getString("name"), f.getString("ref"));
            } else {
                field = new FieldProp(key, fieldType, f.getString("name"), dflt, null);
            }
            target.addField(field);
        }
    }

    public String getId() {
        return id;
    }

    public MainEntityType getType() {
        return type;
    }

    /** The entity this form stores into, or null for a form that stores nothing. */
    public String getEntity() {
        return json.getString("entity");
    }

    /** The form's part, or its list's part ("list"). */
    private JSONObject part(boolean list) {
        JSONObject part = list ? json.getJSONObject("list") : json;
        return part == null ? new JSONObject() : part;
    }

    public List<String> getPlugins(boolean list) {
        List<String> plugins = part(list).getObject("plugins", List.class);
        return plugins == null ? new ArrayList<>() : plugins;
    }

    /** The kind of a control that is not a field (button, label, tab, richtext, entrygrid, panel), or null. */
    public String getControlKind(String key) {
        JSONObject controls = json.getJSONObject("controls");
        return controls == null ? null : controls.getString(key.toLowerCase());
    }

    /** The operation a toolbar item runs, "" for an item that runs none, null for no such item. */
    public String getItemOperation(boolean list, String item) {
        JSONObject toolbar = part(list).getJSONObject("toolbar");
        return toolbar == null ? null : toolbar.getString(item);
    }

    /** The kind (save, delete, donothing) of an operation, or null. */
    public String getOperationKind(boolean list, String key) {
        JSONObject operations = part(list).getJSONObject("operations");
        return operations == null ? null : operations.getString(key);
    }

    /** The entries whose rows are not stored (the form's plug-ins fill them from a field), from "unstored". */
    public List<String> getUnstoredEntries() {
        List<String> entries = json.getObject("unstored", List.class);
        return entries == null ? new ArrayList<>() : entries;
    }

    /** The fields a list shows. */
    public List<String> getColumns() {
        List<String> columns = part(true).getObject("columns", List.class);
        return columns == null ? new ArrayList<>(type.fields().keySet()) : columns;
    }
}
