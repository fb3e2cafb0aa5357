package kd.epm.epbs.common.elasticsearch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.epm.epbs.common.util.JSONUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.xcontent.XContentType;

/**
 * The module's Elasticsearch access through the REST client. The server of a name (e.g. "audit")
 * is set by system properties epbs.es.&lt;name&gt;.ip, .port, .httpport, .username, .password and
 * .batchSize; the address defaults to this machine, localhost:9200. The module's own documents go
 * to the "audit" server.
 */
public final class ElasticSearchService {
    /**
     * All of this class's requests go to the server configured under this name.
     */
    private static final String SERVER = "audit";
    private static final String[] CONFIG_KEYS = {"ip", "port", "httpport", "username", "password", "batchSize"};
    /**
     * Created with the class; the client itself is built on first use.
     */
    private static final ElasticSearchService INSTANCE = new ElasticSearchService();

    /**
     * Read and replaced only inside the synchronized client().
     */
    private RestHighLevelClient client;
    private String clientAddress;

    private ElasticSearchService() {
    }

    public static ElasticSearchService getInstance() {
        return INSTANCE;
    }

    /**
     * The settings of the named server; ip and port are always set (localhost, 9200 when not
     * configured), the others are null when not configured.
     */
    public Map<String, String> getServerConfig(String name) {
        Map<String, String> config = new HashMap<>();
        for (String key : CONFIG_KEYS) {
            config.put(key, System.getProperty("epbs.es." + name + "." + key));
        }
        // putIfAbsent also replaces a null value
        config.putIfAbsent("ip", "localhost");
        config.putIfAbsent("port", "9200");
        return config;
    }

    /** The client of the audit server; a new one when its address changed since the last call. */
    private synchronized RestHighLevelClient client() {
        Map<String, String> config = getServerConfig(SERVER);
        // httpport wins over port when both are set, e.g. port 9300 and httpport 9200 give 9200.
        String port = config.get("httpport") == null ? config.get("port") : config.get("httpport");
        // The key covers host, port and user but not the password, so a changed password alone
        // keeps the current client.
        String address = config.get("ip") + ":" + port + ":" + config.get("username");
        if (client == null || !address.equals(clientAddress)) {
            // A port that is not a number throws NumberFormatException; the scheme is always http.
            RestClientBuilder builder = RestClient.builder(new HttpHost(config.get("ip"), Integer.parseInt(port), "http"));
            // Credentials are sent only when a username is set, and AuthScope.ANY offers them to
            // any host.
            if (config.get("username") != null) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.get("username"), config.get("password")));
                builder.setHttpClientConfigCallback(b -> b.setDefaultCredentialsProvider(credentials));
            }
            // If closing throws, the field still holds the old client, and the next call tries
            // again.
            close(client);
            client = new RestHighLevelClient(builder);
            clientAddress = address;
        }
        return client;
    }

    private static void close(RestHighLevelClient old) {
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Each call goes through client(), so settings changed between calls take effect.
     */
    public boolean existsIndex(String index) {
        try {
            return client().indices().exists(new GetIndexRequest(index), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates the index with the mapping (JSON), or with none when the mapping is empty. */
    public void createIndex(String index, String mapping) {
        CreateIndexRequest request = new CreateIndexRequest(index);
        // With a null or empty mapping the index is created with the server's default mapping.
        if (mapping != null && !mapping.isEmpty()) {
            request.mapping(mapping, XContentType.JSON);
        }
        try {
            client().indices().create(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the JSON document to the index; the server gives it its id. */
    public void insertDoc(String index, String json) {
        try {
            client().index(new IndexRequest(index).source(json, XContentType.JSON), RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * On expiry the server returns what it found so far and marks the response timed out.
     */
    public void timeoutSeconds(SearchSourceBuilder builder, long seconds) {
        builder.timeout(TimeValue.timeValueSeconds(seconds));
    }

    /**
     * Searches the indexes named (comma-separated, wildcards allowed); indexes that do not exist
     * are skipped.
     */
    public SearchHits search(String indexNames, SearchSourceBuilder source) {
        // Split on "," without trimming, so "a, b" names " b". Missing indexes are ignored, an
        // empty match is allowed, and wildcards expand to open indexes only.
        SearchRequest request = new SearchRequest(indexNames.split(",")).source(source)
                .indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            return client().search(request, RequestOptions.DEFAULT).getHits();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Each hit's document as the type, read with the module's date format; a map also gets the hit's "_id". */
    public <T> List<T> convertHits(SearchHit[] hits, TypeReference<T> type) {
        // A copy, so setting the date format leaves the shared mapper unchanged.
        ObjectMapper mapper = JSONUtils.getMapper().copy().setDateFormat(new LocalDateFormat());
        List<T> docs = new ArrayList<>(hits.length);
        for (SearchHit hit : hits) {
            // A copy of the source, so adding "_id" leaves the hit's map unchanged; it replaces
            // any "_id" field in the document.
            Map<String, Object> source = new HashMap<>(hit.getSourceAsMap());
            source.put("_id", hit.getId());
            docs.add(mapper.convertValue(source, type));
        }
        return docs;
    }
}
