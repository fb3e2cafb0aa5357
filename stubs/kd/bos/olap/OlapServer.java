// Stand-in of the OLAP server, written for this project: one in-memory store per JVM, reached through
// kd.bos.olap.dataSources.OlapCommand. Metadata commands create, alter and drop cubes, measures, dimensions and members
// (storage type, aggregation factors); save commands write cells and record each change with its transaction and trace
// id, and when the command names an audit index they post each change there on the audit server it names; a select
// reads the cells its filters keep, a dynamically calculated member adding up its children (+ and - factors); computing
// commands (in levels of a batch) write the values of expressions over cells. Names of dimensions, members and
// measures are matched ignoring case.
package kd.bos.olap;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.AbstractLambdaExpressionItem;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.olap.dataSources.AggOperators;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.Level;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;

public final class OlapServer {
    private static final Map<String, Cube> CUBES = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private static long lastTransaction;

    private OlapServer() {
    }

    private static final class Cube {
        final Set<String> measures = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        final Map<String, Dimension> dimensions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final Map<Map<String, String>, Map<String, Object>> cells = new LinkedHashMap<>();
        final List<Change> history = new ArrayList<>();
        final Map<Long, String> commands = new HashMap<>();

        /** The dimension by name or alias. */
        Dimension dimension(String name) {
            Dimension d = find(name);
            if (d == null) {
                throw new IllegalStateException("dimension " + name + " not found");
            }
            return d;
        }

        Dimension find(String name) {
            Dimension d = dimensions.get(name);
            if (d == null) {
                d = dimensions.values().stream().filter(x -> name.equalsIgnoreCase(x.alias)).findFirst().orElse(null);
            }
            return d;
        }
    }

    private static final class Dimension {
        final String name;
        final String defaultMember;
        String alias;
        final Map<String, Member> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        Dimension(String name, String defaultMember) {
            this.name = name;
            this.defaultMember = defaultMember;
        }

        Member member(String name) {
            Member m = members.get(name);
            if (m == null) {
                throw new IllegalStateException("member " + name + " not found in dimension " + this.name);
            }
            return m;
        }

        /** The stored members whose cells make up the member, each with its weight (1 for a stored member). */
        Map<String, BigDecimal> expand(String name, boolean excludeDynamic) {
            Map<String, BigDecimal> leaves = new HashMap<>();
            Member m = members.get(name);
            if (m == null) {
                return leaves;
            }
            if (m.storage == MemberStorageTypes.Stored) {
                leaves.put(m.name, BigDecimal.ONE);
            } else if (!excludeDynamic) {
                for (AggFactorMetadataItem f : m.factors) {
                    BigDecimal sign = f.getOperator() == AggOperators.PLUS ? BigDecimal.ONE
                            : f.getOperator() == AggOperators.SUBTRACT ? BigDecimal.ONE.negate() : null;
                    if (sign != null) {
                        expand(f.getName(), false).forEach((leaf, w) -> leaves.merge(leaf, w.multiply(sign), BigDecimal::add));
                    }
                }
            }
            return leaves;
        }
    }

    private static final class Member {
        final String name;
        MemberStorageTypes storage = MemberStorageTypes.Stored;
        List<AggFactorMetadataItem> factors = new ArrayList<>();

        Member(String name) {
            this.name = name;
        }
    }

    /** One cell value written by a save. */
    private static final class Change {
        long transactionId;
        Long traceId;
        Map<String, String> cell;
        String measure;
        Object value;
        String time;
    }

    private static Cube cube(String name) {
        Cube cube = name == null ? null : CUBES.get(name);
        if (cube == null) {
            throw new IllegalStateException("cube " + name + " not found");
        }
        return cube;
    }

    // ---------------------------------------------------------------- commands

    public static synchronized void execute(String catalog, CommandInfo command) {
        if (command instanceof MetadataCommandInfo) {
            metadata((MetadataCommandInfo) command);
        } else if (command instanceof SaveCommandInfo) {
            save(cube(catalog), (SaveCommandInfo) command);
        } else if (command instanceof BatchCommandInfo) {
            for (Level level : ((BatchCommandInfo) command).getLevels()) {
                level.getCommands().forEach(c -> execute(catalog, c));
            }
        } else if (command instanceof ComputingCommandInfo) {
            compute(catalog, (ComputingCommandInfo) command);
        } else {
            throw new IllegalStateException("command not supported: " + command);
        }
    }

    private static void metadata(MetadataCommandInfo cmd) {
        MetadataTypes type = cmd.getMetadataType();
        CommandTypes action = cmd.getAction();
        if (type == MetadataTypes.Cube) {
            if (action == CommandTypes.create) {
                if (CUBES.putIfAbsent(cmd.getName(), new Cube()) != null) {
                    throw new IllegalStateException("cube " + cmd.getName() + " already exists");
                }
            } else if (action == CommandTypes.drop) {
                cube(cmd.getName());
                CUBES.remove(cmd.getName());
            } else {
                cube(cmd.getName());
            }
        } else if (type == MetadataTypes.Measure && action == CommandTypes.create) {
            if (!cube(cmd.getOwnerUniqueName()).measures.add(cmd.getName())) {
                throw new IllegalStateException("measure " + cmd.getName() + " already exists");
            }
        } else if (type == MetadataTypes.Dimension) {
            Cube cube = cube(cmd.getOwnerUniqueName());
            if (action == CommandTypes.create) {
                if (cube.find(cmd.getName()) != null) {
                    throw new IllegalStateException("dimension " + cmd.getName() + " already exists");
                }
                cube.dimensions.put(cmd.getName(), new Dimension(cmd.getName(), cmd.getDefaultMemberName()));
            } else if (action == CommandTypes.alter) {
                Dimension dim = cube.find(cmd.getName());
                if (dim != null && cmd.getProperties().get("alias") != null) {
                    dim.alias = cmd.getProperties().get("alias");
                }
            } else {
                cube.dimensions.remove(cube.dimension(cmd.getName()).name);
            }
        } else if (type == MetadataTypes.Member) {
            String owner = cmd.getOwnerUniqueName();
            Cube cube = cube(owner.substring(0, owner.lastIndexOf('.')));
            Dimension dim = cube.dimension(owner.substring(owner.lastIndexOf('.') + 1));
            for (MetadataItem item : cmd.getItems()) {
                member(cube, dim, action, item, "true".equals(cmd.getProperties().get("allowDropMemberWhenRowReferenced")));
            }
        } else {
            throw new IllegalStateException("command not supported: " + cmd);
        }
    }

    private static void member(Cube cube, Dimension dim, CommandTypes action, MetadataItem item, boolean dropReferenced) {
        String name = item.getName();
        if (action == CommandTypes.create) {
            if (dim.members.putIfAbsent(name, new Member(name)) != null) {
                throw new IllegalStateException("member " + name + " already exists in dimension " + dim.name);
            }
        } else if (action == CommandTypes.alter) {
            Member m = dim.member(name);
            String storage = item.getProperties().get("storageType");
            if (storage != null) {
                m.storage = MemberStorageTypes.fromCode(storage);
            }
            if (item instanceof MemberMetadataItem && ((MemberMetadataItem) item).getFactors() != null) {
                for (AggFactorMetadataItem f : ((MemberMetadataItem) item).getFactors()) {
                    dim.member(f.getName());
                }
                m.factors = new ArrayList<>(((MemberMetadataItem) item).getFactors());
            }
        } else {
            Member m = dim.member(name);
            boolean referenced = cube.cells.keySet().stream().anyMatch(k -> m.name.equals(k.get(dim.name)));
            if (referenced && !dropReferenced) {
                throw new IllegalStateException("member " + name + " is referenced by data");
            }
            cube.cells.keySet().removeIf(k -> m.name.equals(k.get(dim.name)));
            dim.members.remove(name);
            dim.members.values().forEach(p -> p.factors.removeIf(f -> f.getName().equalsIgnoreCase(name)));
        }
    }

    private static void save(Cube cube, SaveCommandInfo cmd) {
        List<Dimension> dims = new ArrayList<>();
        cmd.getDimensions().forEach(d -> dims.add(cube.dimension(d)));
        for (String m : cmd.getMeasures()) {
            if (!cube.measures.contains(m)) {
                throw new IllegalStateException("measure " + m + " not found");
            }
        }
        long transactionId = ++lastTransaction;
        Map<String, String> ext = cmd.getExtProperties();
        String trace = ext == null ? null : ext.get("traceId");
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        for (Object[] row : cmd.getRows()) {
            Map<String, String> key = new TreeMap<>();
            cube.dimensions.values().forEach(d -> key.put(d.name, d.defaultMember));
            for (int i = 0; i < dims.size(); i++) {
                Member m = dims.get(i).member(String.valueOf(row[i]));
                if (m.storage != MemberStorageTypes.Stored) {
                    throw new IllegalStateException("member " + m.name + " is calculated and can not be written");
                }
                key.put(dims.get(i).name, m.name);
            }
            Map<String, Object> values = cube.cells.computeIfAbsent(key, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
            for (int j = 0; j < cmd.getMeasures().size(); j++) {
                Object v = row[dims.size() + j];
                v = v instanceof Number ? new BigDecimal(v.toString()) : v;
                Object old = values.put(cmd.getMeasures().get(j), v);
                if (ext != null && ext.get("auditIndex") != null) {
                    audit(ext, key, old, v);
                }
                Change change = new Change();
                change.transactionId = transactionId;
                change.traceId = trace == null || trace.isEmpty() ? null : Long.valueOf(trace);
                change.cell = key;
                change.measure = cmd.getMeasures().get(j);
                change.value = v;
                change.time = time;
                cube.history.add(change);
            }
        }
        cube.commands.put(transactionId, cmd.toString());
    }

    /**
     * Writes the change of one cell to the audit index the command names, on the audit server it
     * names: event id, time (UTC), the cell's members, old and new value.
     */
    private static void audit(Map<String, String> ext, Map<String, String> cell, Object oldValue, Object newValue) {
        Map<String, Object> doc = new LinkedHashMap<>(cell);
        doc.put("eventId", ext.get("eventId"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        doc.put("created", utc.format(new Date()));
        doc.put("oldValue", oldValue);
        doc.put("newValue", newValue);
        URI uri = URI.create("http://" + ext.get("audit.ip") + ":" + ext.get("audit.port") + "/" + ext.get("auditIndex") + "/_doc");
        HttpRequest request = HttpRequest.newBuilder(uri).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(doc))).build();
        try {
            int status = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
            if (status >= 300) {
                throw new IllegalStateException("audit server refused the log: " + status);
            }
        } catch (IOException e) {
            throw new IllegalStateException("audit server can not be reached: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        }
    }

    // ---------------------------------------------------------------- computing

    /**
     * Each item "target = expression", in order: every stored cell inside the filter stands for the cell that has the
     * target's members in place of its own, and that cell gets the expression's value, each reference read at the
     * standing cell with the reference's members in place (an empty cell reads 0).
     */
    private static void compute(String catalog, ComputingCommandInfo cmd) {
        Cube cube = cube(catalog);
        String measure = cmd.getMainMeaName();
        if (!cube.measures.contains(measure)) {
            throw new IllegalStateException("measure " + measure + " not found");
        }
        for (AbstractLambdaExpressionItem item : cmd.getExpressionItems()) {
            Map<String, String> target = coordinates(cube, item.getExpressLeft());
            target.forEach((d, m) -> {
                if (cube.dimension(d).member(m).storage != MemberStorageTypes.Stored) {
                    throw new IllegalStateException("member " + m + " is calculated and can not be written");
                }
            });
            Set<Map<String, String>> points = new LinkedHashSet<>();
            for (Map<String, String> cell : cube.cells.keySet()) {
                if (inFilter(cube, cell, cmd.getFilter())) {
                    Map<String, String> point = new TreeMap<>(cell);
                    point.putAll(target);
                    points.add(point);
                }
            }
            Map<Map<String, String>, BigDecimal> values = new LinkedHashMap<>();
            points.forEach(p -> values.put(p, new Fel(catalog, p, measure, item.getExpression()).parse()));
            values.forEach((p, v) -> cube.cells.computeIfAbsent(p, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).put(measure, v));
        }
    }

    /** "dim@member,dim@member" as dimension name to member name. */
    private static Map<String, String> coordinates(Cube cube, String text) {
        Map<String, String> members = new TreeMap<>();
        for (String part : text.split(",")) {
            String[] dm = part.trim().split("@", 2);
            if (dm.length < 2) {
                throw new IllegalStateException("not a cell reference: " + part);
            }
            Dimension dim = cube.dimension(dm[0].trim());
            members.put(dim.name, dim.member(dm[1].trim()).name);
        }
        return members;
    }

    private static boolean inFilter(Cube cube, Map<String, String> cell, List<DimensionFilterItem> filter) {
        for (DimensionFilterItem f : filter == null ? new ArrayList<DimensionFilterItem>() : filter) {
            Dimension dim = cube.dimension(f.getName());
            if (f.getValues().stream().noneMatch(v -> dim.expand(v, false).containsKey(cell.get(dim.name)))) {
                return false;
            }
        }
        return true;
    }

    /** The measure at the point of the computation with the references' members in place, in the named cube. */
    private static BigDecimal read(String catalog, Map<String, String> point, String refs, String measure) {
        Cube cube = cube(catalog);
        Map<String, String> at = new TreeMap<>();
        point.forEach((d, m) -> {
            if (cube.find(d) != null) {
                at.put(cube.find(d).name, m);
            }
        });
        at.putAll(coordinates(cube, refs));
        SelectCommandInfo q = new SelectCommandInfo();
        q.addMeasures(measure);
        at.forEach((d, m) -> q.addFilter(d, m));
        List<Object[]> rows = select(catalog, q);
        Object v = rows.isEmpty() ? null : rows.get(0)[0];
        return v instanceof BigDecimal ? (BigDecimal) v : BigDecimal.ZERO;
    }

    /** One expression of the server's language, evaluated at one point. */
    private static final class Fel {
        private final String catalog;
        private final Map<String, String> point;
        private final String measure;
        private final String text;
        private int pos;

        Fel(String catalog, Map<String, String> point, String measure, String text) {
            this.catalog = catalog;
            this.point = point;
            this.measure = measure;
            this.text = text;
        }

        BigDecimal parse() {
            BigDecimal v = sum();
            if (eat('!')) { // a != b: 1 when they differ, else 0
                expect('=');
                v = v.compareTo(sum()) != 0 ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            skip();
            if (pos < text.length()) {
                throw error("unexpected '" + text.charAt(pos) + "'");
            }
            return v;
        }

        private BigDecimal sum() {
            BigDecimal v = product();
            while (true) {
                if (eat('+')) {
                    v = v.add(product());
                } else if (eat('-')) {
                    v = v.subtract(product());
                } else {
                    return v;
                }
            }
        }

        private BigDecimal product() {
            BigDecimal v = unary();
            while (true) {
                if (eat('*')) {
                    v = v.multiply(unary());
                } else if (eat('/')) {
                    v = v.divide(unary(), MathContext.DECIMAL128);
                } else {
                    return v;
                }
            }
        }

        private BigDecimal unary() {
            if (eat('-')) {
                return unary().negate();
            }
            if (eat('(')) {
                BigDecimal v = sum();
                expect(')');
                return v;
            }
            String word = word();
            if (eat('(')) {
                return function(word);
            }
            if (word.contains("@")) {
                return read(catalog, point, word, measure);
            }
            try {
                return new BigDecimal(word);
            } catch (NumberFormatException e) {
                throw error("unknown name " + word);
            }
        }

        private BigDecimal function(String name) {
            BigDecimal v;
            switch (name.toLowerCase(Locale.ROOT)) {
                case "cube":
                    String cube = string();
                    expect(',');
                    String refs = string();
                    expect(')');
                    return read(cube, point, refs, measure);
                case "round":
                    v = sum();
                    expect(',');
                    int scale = sum().intValueExact();
                    expect(')');
                    return v.setScale(scale, RoundingMode.HALF_UP);
                case "abs":
                    v = sum();
                    expect(')');
                    return v.abs();
                default:
                    throw error("unknown function " + name);
            }
        }

        private String string() {
            skip();
            char quote = pos < text.length() ? text.charAt(pos) : ' ';
            int end = quote == '\'' || quote == '"' ? text.indexOf(quote, pos + 1) : -1;
            if (end < 0) {
                throw error("text expected");
            }
            String s = text.substring(pos + 1, end);
            pos = end + 1;
            return s;
        }

        private String word() {
            skip();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_@.$#!".indexOf(text.charAt(pos)) >= 0 && !text.startsWith("!=", pos))) {
                pos++;
            }
            if (start == pos) {
                throw error(pos < text.length() ? "unexpected '" + text.charAt(pos) + "'" : "unexpected end");
            }
            return text.substring(start, pos);
        }

        private boolean eat(char c) {
            skip();
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) {
                throw error("'" + c + "' expected");
            }
        }

        private void skip() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalStateException error(String what) {
            return new IllegalStateException(what + " at " + pos + " in " + text);
        }
    }

    // ---------------------------------------------------------------- select

    /** Rows of the query: the measures' values, then the members of the selected dimensions. */
    public static synchronized List<Object[]> select(String catalog, SelectCommandInfo q) {
        Cube cube = cube(catalog);
        List<String> dims = new ArrayList<>();
        q.getDimensions().forEach(d -> dims.add(cube.dimension(d).name));
        for (String m : q.getMeasures()) {
            if (!cube.measures.contains(m)) {
                throw new IllegalStateException("measure " + m + " not found");
            }
        }
        // dimension -> filter member -> (stored member -> weight)
        Map<String, Map<String, Map<String, BigDecimal>>> filters = new LinkedHashMap<>();
        for (DimensionFilterItem f : q.getFilter()) {
            Dimension dim = cube.dimension(f.getName());
            Map<String, Map<String, BigDecimal>> byMember = filters.computeIfAbsent(dim.name, k -> new LinkedHashMap<>());
            f.getValues().forEach(v -> byMember.put(v, dim.expand(v, q.getExcludeDynamicCalcResult())));
        }
        Map<List<String>, Object[]> rows = new LinkedHashMap<>();
        for (Map.Entry<Map<String, String>, Map<String, Object>> cell : cube.cells.entrySet()) {
            // each way the cell counts towards the filter members: {filter member per dimension, weight}
            List<Object[]> ways = new ArrayList<>();
            ways.add(new Object[] {new HashMap<String, String>(), BigDecimal.ONE});
            for (Map.Entry<String, Map<String, Map<String, BigDecimal>>> f : filters.entrySet()) {
                String member = cell.getKey().get(f.getKey());
                List<Object[]> next = new ArrayList<>();
                for (Object[] way : ways) {
                    f.getValue().forEach((filterMember, leaves) -> {
                        BigDecimal w = leaves.get(member);
                        if (w != null) {
                            Map<String, String> out = new HashMap<>((Map<String, String>) way[0]);
                            out.put(f.getKey(), filterMember);
                            next.add(new Object[] {out, w.multiply((BigDecimal) way[1])});
                        }
                    });
                }
                ways = next;
            }
            for (Object[] way : ways) {
                List<String> key = new ArrayList<>();
                dims.forEach(d -> key.add(((Map<String, String>) way[0]).getOrDefault(d, cell.getKey().get(d))));
                Object[] row = rows.computeIfAbsent(key, k -> new Object[q.getMeasures().size()]);
                for (int i = 0; i < row.length; i++) {
                    row[i] = add(row[i], cell.getValue().get(q.getMeasures().get(i)), (BigDecimal) way[1]);
                }
            }
        }
        List<Object[]> result = new ArrayList<>();
        for (Map.Entry<List<String>, Object[]> row : rows.entrySet()) {
            boolean empty = true;
            for (Object v : row.getValue()) {
                empty &= v == null;
            }
            if (q.getExcludeNull() && empty || q.getTop() > 0 && result.size() >= q.getTop()) {
                continue;
            }
            Object[] out = new Object[row.getValue().length + dims.size()];
            System.arraycopy(row.getValue(), 0, out, 0, row.getValue().length);
            System.arraycopy(row.getKey().toArray(), 0, out, row.getValue().length, dims.size());
            result.add(out);
        }
        return result;
    }

    /** Adds value times weight to the sum so far; text is kept as it is when it counts once. */
    private static Object add(Object sum, Object value, BigDecimal weight) {
        if (value instanceof BigDecimal) {
            BigDecimal v = ((BigDecimal) value).multiply(weight);
            return sum instanceof BigDecimal ? ((BigDecimal) sum).add(v) : sum == null ? v : sum;
        }
        return sum == null && value != null && weight.compareTo(BigDecimal.ONE) == 0 ? value : sum;
    }

    // ---------------------------------------------------------------- functions

    public static synchronized PropertyBag function(String catalog, FunctionCommandInfo cmd) {
        PropertyBag in = cmd.getParameters();
        PropertyBag out = new PropertyBag();
        switch (cmd.getName()) {
            case "getMetadataNames":
                metadataNames(catalog, in.get("path"), out);
                break;
            case "queryTransactionTraceInfo":
                traceInfo(cube(catalog), in, out);
                break;
            case "queryTransactionCommandInfo":
                Cube cube = cube(catalog);
                List<String> commands = new ArrayList<>();
                for (Long id : JSON.parseArray(in.get("transactionIds"), Long.class)) {
                    if (cube.commands.containsKey(id)) {
                        commands.add(cube.commands.get(id));
                    }
                }
                out.set("commands", JSON.toJSONString(commands));
                break;
            default:
                throw new IllegalStateException("FuntionManager_200: function " + cmd.getName() + " not found");
        }
        return out;
    }

    /** Path "" is the cube itself (children: its dimensions), "D" a dimension (its members), "D.M" a member (its factors' members). */
    private static void metadataNames(String catalog, String path, PropertyBag out) {
        Cube cube = catalog == null ? null : CUBES.get(catalog);
        List<String> children = null;
        if (cube != null && (path == null || path.isEmpty())) {
            children = new ArrayList<>(cube.dimensions.keySet());
        } else if (cube != null) {
            String[] parts = path.split("\\.", 2);
            Dimension dim = cube.find(parts[0]);
            if (dim != null && parts.length == 1) {
                children = new ArrayList<>();
                for (Member m : dim.members.values()) {
                    children.add(m.name);
                }
            } else if (dim != null && dim.members.containsKey(parts[1])) {
                children = new ArrayList<>();
                for (AggFactorMetadataItem f : dim.members.get(parts[1]).factors) {
                    children.add(f.getName());
                }
            }
        }
        out.set("exist", String.valueOf(children != null));
        out.set("children", children == null ? "" : String.join("\n", children));
    }

    /** The changes of one cell's measure, newest first, one page of them from the offset in nextToken. */
    private static void traceInfo(Cube cube, PropertyBag in, PropertyBag out) {
        Map<String, String> cell = JSON.parseObject(in.get("cellKey"), Map.class);
        String deadline = in.get("deadlineTime");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Change c : cube.history) {
            boolean match = c.measure.equalsIgnoreCase(in.get("measureName"))
                    && (deadline == null || deadline.isEmpty() || c.time.compareTo(deadline) <= 0);
            for (Map.Entry<String, String> e : cell.entrySet()) {
                match &= e.getValue().equalsIgnoreCase(c.cell.get(cube.dimension(e.getKey()).name));
            }
            if (match) {
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("transactionId", c.transactionId);
                info.put("traceId", c.traceId);
                info.put("value", c.value instanceof BigDecimal ? ((BigDecimal) c.value).toPlainString() : c.value);
                info.put("time", c.time);
                found.add(info);
            }
        }
        Collections.reverse(found);
        String token = in.get("nextToken");
        int from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        int to = Math.min(found.size(), from + Integer.parseInt(in.get("limit")));
        out.set("history", JSON.toJSONString(found.subList(Math.min(from, to), to)));
        out.set("nextToken", to < found.size() ? String.valueOf(to) : null);
    }
}
