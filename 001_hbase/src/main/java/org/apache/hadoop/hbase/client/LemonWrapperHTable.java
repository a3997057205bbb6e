/*
 * Serves scans from an Elasticsearch index when the table descriptor enables it and the scan
 * carries an ESColumnValueFilter; otherwise it behaves as a plain HTable. getScanner sends the
 * filter's indices, parameters and body as a GET to the _search endpoint. It decodes the base64
 * rowkey of each hit and returns a scanner whose next() fetches one row through the parent's get,
 * narrowed to the scan's families and columns.
 */
package org.apache.hadoop.hbase.client;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.filter.ESColumnValueFilter;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.util.Strings;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.lemon.es.HBaseESUtils;

public class LemonWrapperHTable extends HTable {

  private static final Log LOG = LogFactory.getLog(LemonWrapperHTable.class);


  public LemonWrapperHTable( TableName tableName, final ClusterConnection connection,
      final ConnectionConfiguration tableConfig,
      final RpcRetryingCallerFactory rpcCallerFactory,
      final RpcControllerFactory rpcControllerFactory,
      final ExecutorService pool) throws IOException {

    super(tableName, connection, tableConfig, rpcCallerFactory, rpcControllerFactory, pool);
  }

  /* Constructor to use with BufferedMutator, taking BufferedMutatorParams. */
  protected LemonWrapperHTable(ClusterConnection conn, BufferedMutatorParams params)
      throws IOException {
    super(conn, params);
  }


  @Override
  public ResultScanner getScanner(byte[] family) throws IOException {
    // A Scan built here, or at the two-argument overload, has no filter, so getScanner(Scan)
    // always hands it to the parent scanner.
    Scan scan = new Scan();
    scan.addFamily(family);
    return getScanner(scan);
  }

  @Override
  public ResultScanner getScanner(byte[] family, byte[] qualifier) throws IOException {
    Scan scan = new Scan();
    scan.addColumn(family, qualifier);
    return getScanner(scan);
  }

  @Override
  public ResultScanner getScanner(Scan scan) throws IOException {

    HTableDescriptor htd = getTableDescriptor();

    // Both conditions are needed for the search path: the flag equals "true" ignoring case, and
    // the filter is an ESColumnValueFilter. A missing flag reads as null and counts as disabled.
    if (!"true".equalsIgnoreCase(htd.getValue("hbase.index.es.enabled"))
        || !(scan.getFilter() instanceof ESColumnValueFilter)) {
      if (scan.getFilter() instanceof ESColumnValueFilter){
        // DoNotRetryIOException keeps the retrying caller from repeating a call that would fail
        // the same way.
        throw new DoNotRetryIOException("do not use ESColumnValueFilter except HBase working with"
            + " ElasticSearch");
      }
      return super.getScanner(scan);
    }

    //get index es address
    String ESEndpoints = htd.getValue("hbase.index.es.endpoint");
    HttpHost[] hosts = HBaseESUtils.getESHost(ESEndpoints);
    ESColumnValueFilter filter = (ESColumnValueFilter)scan.getFilter();

    // 1. create uri, http method
    String indexStr = getIndexStr(filter.getESIndexNames());
    // Indices "a" and "b" give "/a,b/_search", and no indices give "/_search".
    String uri = getSearchApiURI(indexStr);

    // 2. http 参数
    Map<String, String> params = MapUtils.isEmpty(filter.getReqParameters())
        ? Collections.<String, String>emptyMap() : filter.getReqParameters();

    // 3. http body, none when only parameters are given
    StringEntity body = Strings.isEmpty(filter.getReqBodyJson()) ? null
        : new StringEntity(filter.getReqBodyJson(), ContentType.APPLICATION_JSON);

    LOG.info("the http header parameters is :" + new Gson().toJson(params) + ", body is:"+
        body);

    Response response;
    // A RestClient is built per scan and closed by try-with-resources. Both a non-200 status and a
    // ResponseException end as DoNotRetryIOException.
    try(RestClient restClient = RestClient.builder(hosts).build()) {
      response = restClient.performRequest("GET", uri, params, body, new Header[0]);
      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        LOG.error("invoke search API exception, " + response.toString()
            + EntityUtils.toString(response.getEntity()));
        throw new DoNotRetryIOException("invoke search API exception:" + response.toString());
      }
    } catch(ResponseException e) {
      LOG.error("invoke search API exception", e);
      throw new DoNotRetryIOException("invoke search API exception", e);
    }

    String responseStr = EntityUtils.toString(response.getEntity());
    LOG.info("request success, response is: " +  response.toString() + responseStr);

    // 用rowkey数组模拟一个ResultScanner返回, 每次next按rowkey执行一次get
    final byte[][] rowkeyArray = getRowkeyArray(responseStr);
    // Rows come back in Elasticsearch's hit order. With zero hits the first next() returns null.
    return new AbstractClientScanner() {
      private int curRowkeyPos = 0;

      @Override
      public Result next() throws IOException {
        if (curRowkeyPos >= rowkeyArray.length) {
          return null;
        }

        Get get = new Get(rowkeyArray[curRowkeyPos]);
        addSpecifiedFamilyQualifier(get, scan);
        Result result = LemonWrapperHTable.super.get(get);
        // The position advances only after get returns, so if get throws, the next call retries
        // the same rowkey.
        curRowkeyPos ++;
        return  result;
      }

      // No server-side scanner exists, because each row is read by its own Get, so there is no
      // lease to renew and nothing for close to release.
      @Override
      public boolean renewLease() {
        //do nothing
        return false;
      }

      @Override
      public void close() {
      }
    };
  }


  // 去掉null和空字符串后, 用逗号拼接索引名
  public static String getIndexStr(List<String> indexNames) {
    if (indexNames == null) {
      return "";
    }

    List<String> removeObject = new ArrayList<>();
    removeObject.add(null);
    removeObject.add("");

    // A copy, so the caller's list is neither changed nor required to be modifiable
    indexNames = new ArrayList<>(indexNames);
    // removeAll drops every null and empty entry, so ["a", null, "", "b"] becomes ["a", "b"] and
    // the result is "a,b". A null list or one with only empty entries gives "".
    indexNames.removeAll(removeObject);

    if (indexNames.size() == 0) {
      return "";
    }

    String indexStr = "";
    int i = 1;
    for (String index : indexNames) {
      // After removeAll every entry is non-empty, so i counts each entry and the comma is skipped
      // only after the last one.
      if (!Strings.isEmpty(index)) {
        indexStr += index;
        if (i < indexNames.size()) {
          indexStr += ",";
        }
        ++i;
      }
    }

    return indexStr;
  }

  private String getSearchApiURI(String indexStr) {
    String uri = "/";
    if (!Strings.isEmpty(indexStr)) {
      uri += indexStr;
      uri += "/";
    }
    uri += "_search";

    return uri;
  }

  // 从每个hit的fields.rowkey中取出base64编码的rowkey并解码
  private byte[][] getRowkeyArray(String responseStr) {
    // Expects hits.hits, and in each hit a fields.rowkey array whose first element is the base64
    // rowkey. That is what the filter's stored_fields entry for rowkey asks Elasticsearch to
    // return.
    JsonParser jsonParser = new JsonParser();
    JsonObject jo = (JsonObject)jsonParser.parse(responseStr);
    JsonArray hitArray = jo.getAsJsonObject("hits").getAsJsonArray("hits");
    byte[][] rowkeys = new byte[hitArray.size()][];
    for (int i = 0; i < hitArray.size(); i++) {
      JsonObject hit = (JsonObject)hitArray.get(i);
      String encoded64Rowkey = hit.getAsJsonObject("fields").getAsJsonArray("rowkey")
          .get(0).getAsString();
      rowkeys[i] = Base64.getDecoder().decode(encoded64Rowkey);
    }
    return rowkeys;
  }

  private void addSpecifiedFamilyQualifier(Get get, Scan scan) {
    // A family mapped to a null or empty set is fetched whole; otherwise only its listed columns
    // are. An empty family map leaves the Get naming no columns, so the whole row is read.
    Map<byte[], NavigableSet<byte[]>> familyMaps = scan.getFamilyMap();
    for (Map.Entry<byte[], NavigableSet<byte[]>> entry : familyMaps.entrySet()) {
      byte[] fam = entry.getKey();
      NavigableSet<byte[]> cols = entry.getValue();
      if (cols == null || cols.size() <= 0) {
        get.addFamily(fam);
        continue;
      }
      for (byte[] col : cols) {
        get.addColumn(fam, col);
      }
    }
  }
}
