// Stand-in for the host platform: a tag provider holding its tag tree, values and tag groups in memory.
package com.inductiveautomation.ignition.common.tags.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.inductiveautomation.ignition.common.Dataset;
import com.inductiveautomation.ignition.common.browsing.BrowseFilter;
import com.inductiveautomation.ignition.common.browsing.Results;
import com.inductiveautomation.ignition.common.model.values.QualifiedValue;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.BasicInformation;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.browsing.NodeDescription;
import com.inductiveautomation.ignition.common.tags.config.TagConfigurationModel;
import com.inductiveautomation.ignition.common.tags.config.TagGroupConfiguration;
import com.inductiveautomation.ignition.common.tags.config.types.TagObjectType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

public class TagProvider {
    /** Config key under which a tag keeps its data type. */
    private static final String DATA_TYPE = "dataType";
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final QualityCode NOT_FOUND = new QualityCode("Bad_NotFound");

    private final String name;
    private final Node root = new Node(TagObjectType.Folder);
    private final List<TagGroupConfiguration> tagGroups = new ArrayList<>();

    protected TagProvider(String name) {
        this.name = name;
    }

    /**
     * One provider of the fixture: name, tagGroups [{name, ...properties}] and tags, a tree of
     * {name, tagType, dataType, value, quality, config, tags}. tagType defaults to Folder for a node
     * with "tags" and to AtomicTag otherwise.
     */
    public TagProvider(JsonObject fixtureProvider) {
        this(fixtureProvider.get("name").getAsString());
        if (fixtureProvider.has("tagGroups")) {
            for (JsonElement element : fixtureProvider.getAsJsonArray("tagGroups")) {
                Map<String, Object> properties = toMap(element.getAsJsonObject());
                tagGroups.add(new TagGroupConfiguration(String.valueOf(properties.remove("name")), properties));
            }
        }
        if (fixtureProvider.has("tags")) {
            loadNodes(root, fixtureProvider.getAsJsonArray("tags"));
        }
    }

    public String getName() {
        return name;
    }

    public synchronized CompletableFuture<TagProviderInformation> getStatusInformation() {
        List<BasicInformation> groups = new ArrayList<>();
        for (TagGroupConfiguration group : tagGroups) {
            groups.add(new BasicInformation(group.getName()));
        }
        return CompletableFuture.completedFuture(new TagProviderInformation(name, countTags(root), groups));
    }

    public synchronized CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        return CompletableFuture.completedFuture(List.copyOf(tagGroups));
    }

    /** Children of the node at the path, in tree order; a missing path has none. */
    public synchronized CompletableFuture<Results<NodeDescription>> browseAsync(TagPath path, BrowseFilter filter) {
        // The filter argument is never read, so a filter other than BrowseFilter.NONE still gets
        // every child, whereas the platform's provider applies the filter to the browse results.
        List<NodeDescription> nodes = new ArrayList<>();
        Node parent = find(path);
        if (parent != null) {
            for (Map.Entry<String, Node> child : parent.children.entrySet()) {
                Node node = child.getValue();
                nodes.add(new NodeDescription(path.child(child.getKey()), node.type, !node.children.isEmpty()));
            }
        }
        return CompletableFuture.completedFuture(new Results<>(nodes));
    }

    /** One value per path, in request order; a missing path reads null with Bad_NotFound. */
    public synchronized CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, Object securityContext) {
        List<QualifiedValue> values = new ArrayList<>();
        for (TagPath path : paths) {
            Node node = find(path);
            values.add(node != null ? new QualifiedValue(node.value, node.quality) : new QualifiedValue(null, NOT_FOUND));
        }
        return CompletableFuture.completedFuture(values);
    }

    /**
     * One model per path, in request order; a missing path gets a model with no type and no
     * properties. Models carry no children and every property is local, so both flags change nothing.
     */
    public synchronized CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> paths,
            boolean recursive, boolean localPropsOnly) {
        List<TagConfigurationModel> configs = new ArrayList<>();
        for (TagPath path : paths) {
            Node node = find(path);
            configs.add(node != null ? new TagConfigurationModel(node.type, node.config)
                    : new TagConfigurationModel(null, Map.of()));
        }
        return CompletableFuture.completedFuture(configs);
    }

    /** Creates the tag (and its folders) or changes its data type. */
    protected synchronized void configure(String path, DataType dataType) {
        Node node = root;
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            boolean leaf = i == parts.length - 1;
            if (node.type == TagObjectType.AtomicTag) {
                throw new IllegalStateException("Cannot create " + path + ": a parent is a tag.");
            }
            node = node.children.computeIfAbsent(parts[i],
                    key -> new Node(leaf ? TagObjectType.AtomicTag : TagObjectType.Folder));
            if (leaf && node.type != TagObjectType.AtomicTag) {
                throw new IllegalStateException("Cannot create " + path + ": a folder is there.");
            }
        }
        node.config.put(DATA_TYPE, dataType);
    }

    protected synchronized void setValue(String path, Object value, QualityCode quality, Date timestamp) {
        Node node = find(new TagPath(name, path));
        if (node == null || node.type != TagObjectType.AtomicTag) {
            throw new IllegalArgumentException("No tag at " + path + " in provider " + name + ".");
        }
        node.value = value;
        node.quality = quality;
        node.timestamp = timestamp;
    }

    /** Removes the node and everything below it; a missing path changes nothing. */
    protected synchronized void remove(String path) {
        int slash = path.lastIndexOf('/');
        Node parent = slash < 0 ? root : find(new TagPath(name, path.substring(0, slash)));
        if (parent != null) {
            parent.children.remove(path.substring(slash + 1));
        }
    }

    /** "path<TAB>dataType<TAB>value" for every tag, sorted by path. */
    protected synchronized List<String> describeTags() {
        Map<String, String> lines = new TreeMap<>();
        collectLines(root, "", lines);
        return new ArrayList<>(lines.values());
    }

    private void collectLines(Node node, String path, Map<String, String> lines) {
        for (Map.Entry<String, Node> child : node.children.entrySet()) {
            String childPath = path.isEmpty() ? child.getKey() : path + "/" + child.getKey();
            Node tag = child.getValue();
            if (tag.type == TagObjectType.AtomicTag) {
                lines.put(childPath, childPath + "\t" + tag.config.get(DATA_TYPE) + "\t" + tag.value);
            }
            collectLines(tag, childPath, lines);
        }
    }

    /** A path naming another provider holds nothing here. */
    private Node find(TagPath path) {
        if (path == null || path.provider() != null && !path.provider().equalsIgnoreCase(name)) {
            return null;
        }
        Node node = root;
        if (path.path().isEmpty()) {
            return node;
        }
        for (String part : path.path().split("/")) {
            node = node.children.get(part);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private static int countTags(Node node) {
        int count = 0;
        for (Node child : node.children.values()) {
            count += (child.type == TagObjectType.AtomicTag ? 1 : 0) + countTags(child);
        }
        return count;
    }

    private static void loadNodes(Node parent, Iterable<JsonElement> elements) {
        for (JsonElement element : elements) {
            JsonObject json = element.getAsJsonObject();
            String type = json.has("tagType") ? json.get("tagType").getAsString()
                    : json.has("tags") ? "Folder" : "AtomicTag";
            Node node = new Node(TagObjectType.valueOf(type));
            if (json.has("config")) {
                node.config.putAll(toMap(json.getAsJsonObject("config")));
            }
            if (json.has("dataType")) {
                DataType dataType = DataType.valueOf(json.get("dataType").getAsString());
                node.config.put(DATA_TYPE, dataType);
                node.value = toValue(dataType, json.get("value"));
            }
            if (json.has("quality")) {
                node.quality = new QualityCode(json.get("quality").getAsString());
            }
            if (json.has("tags")) {
                loadNodes(node, json.getAsJsonArray("tags"));
            }
            parent.children.put(json.get("name").getAsString(), node);
        }
    }

    private static Map<String, Object> toMap(JsonObject json) {
        return GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
    }

    private static Object toValue(DataType dataType, JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        return switch (dataType) {
            case Boolean -> json.getAsBoolean();
            case Int1 -> json.getAsByte();
            case Int2 -> json.getAsShort();
            case Int4 -> json.getAsInt();
            case Int8 -> json.getAsLong();
            case Float4 -> json.getAsFloat();
            case Float8 -> json.getAsDouble();
            case DateTime -> Date.from(Instant.parse(json.getAsString()));
            case DataSet -> GSON.fromJson(json, TableValue.class);
            default -> json.getAsString();
        };
    }

    /** A DataSet value as the fixture gives it: {"columns": [...], "rows": [[...], ...]}. */
    private static class TableValue implements Dataset {
        private List<String> columns = List.of();
        private List<List<Object>> rows = List.of();

        @Override
        public List<String> getColumnNames() {
            return columns;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return columns.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            return rows.get(row).get(col);
        }
    }

    private static class Node {
        private final TagObjectType type;
        private final Map<String, Node> children = new LinkedHashMap<>();
        private final Map<String, Object> config = new LinkedHashMap<>();
        private Object value;
        private QualityCode quality = QualityCode.Good;
        private Date timestamp;

        private Node(TagObjectType type) {
            this.type = type;
        }
    }
}
