/*
 * Tests the table that the swapped-in connection class hands out. A scan whose filter is an
 * ESColumnValueFilter is answered by an Elasticsearch search whose hits come back as HBase rows,
 * while any other scan goes straight to HBase. The class-wide setup starts the local HBase and
 * Elasticsearch servers once, loaded with the three-row "people" table and index, and the tests
 * share that connection. Searches on a table without the enable flag, or against a missing index,
 * end in DoNotRetryIOException.
 */
package org.apache.hadoop.hbase.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.filter.ESColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lemon.stubs.LocalServers;

public class LemonWrapperHTableTest {

  private static final byte[] F = Bytes.toBytes("f");
  private static final byte[] NAME = Bytes.toBytes("name");
  private static Connection connection;
  private static Table people;

  @BeforeClass
  public static void start() throws Exception {
    // The people table's endpoint value is set to this HTTP port, so its searches reach the node
    // started here.
    Configuration conf = LocalServers.start(0, 9201);
    // Without this setting, getTable returns an ordinary table and no scan would consult
    // Elasticsearch, which the first test checks.
    conf.set("hbase.client.connection.impl", LemonConnectionImplementation.class.getName());
    connection = ConnectionFactory.createConnection(conf);
    people = connection.getTable(TableName.valueOf("people"));
  }

  /**
   * Params and body may each be null; the filter searches the single named index.
   */
  private static Scan search(String index, Map<String, String> params, String body) {
    Scan scan = new Scan();
    scan.setFilter(new ESColumnValueFilter(Collections.singletonList(index), params, body));
    return scan;
  }

  private static List<String> rows(ResultScanner scanner) {
    List<String> rows = new ArrayList<>();
    for (Result result : scanner) {
      rows.add(Bytes.toString(result.getRow()));
    }
    return rows;
  }

  @Test
  public void connectionGivesWrapperTable() {
    assertTrue(people instanceof LemonWrapperHTable);
  }

  @Test
  public void bodySearchReturnsHitRowsInHitOrderWithScanColumns() throws IOException {
    // "jones" matches row2 and row3, and the descending rowkey sort puts row3 first, so the
    // expected order follows the hits rather than HBase's ascending key order.
    Scan scan = search("people", null,
        "{\"query\":{\"match\":{\"name\":\"jones\"}},\"sort\":[{\"rowkey\":\"desc\"}]}");
    // Rows also hold f:city, so a size of one proves the scan's column limit is applied to the
    // fetched rows.
    scan.addColumn(F, NAME);
    List<String> rows = new ArrayList<>();
    for (Result result : people.getScanner(scan)) {
      rows.add(Bytes.toString(result.getRow()));
      assertEquals(1, result.size());
      assertTrue(result.containsColumn(F, NAME));
    }
    assertEquals(Arrays.asList("row3", "row2"), rows);
  }

  @Test
  public void parameterSearchReturnsMatchingRow() throws IOException {
    Map<String, String> params = new HashMap<>();
    // The query-string parameter matches only "Ann Smith", which is stored under row1.
    params.put("q", "name:smith");
    assertEquals(Collections.singletonList("row1"),
        rows(people.getScanner(search("people", params, null))));
  }

  @Test(expected = DoNotRetryIOException.class)
  public void tableWithoutFlagRefusesSearch() throws IOException {
    TableName plain = TableName.valueOf("plain");
    // Created without the hbase.index.es.enabled value, so the search is refused even though the
    // "people" index exists.
    connection.getAdmin().createTable(new HTableDescriptor(plain).addFamily(new HColumnDescriptor(F)));
    connection.getTable(plain).getScanner(search("people", null, "{}"));
  }

  @Test
  public void plainScansGoToHBase() throws IOException {
    List<String> all = Arrays.asList("row1", "row2", "row3");
    // A filterless scan returns all three rows in ascending key order.
    assertEquals(all, rows(people.getScanner(new Scan())));
    assertEquals(all, rows(people.getScanner(F)));
    for (Result result : people.getScanner(F, NAME)) {
      assertEquals(1, result.size());
    }
  }

  @Test(expected = DoNotRetryIOException.class)
  public void missingIndexEndsInDoNotRetry() throws IOException {
    // No such index exists on the node, and the failure reaches the caller as
    // DoNotRetryIOException.
    people.getScanner(search("missing", null, "{}"));
  }

  @Test
  public void indexStrDropsBlankNames() {
    // Null and empty names are dropped and the rest joined with commas; an all-blank or null list
    // gives "".
    assertEquals("a,b", LemonWrapperHTable.getIndexStr(Arrays.asList(null, "a", "", "b")));
    assertEquals("", LemonWrapperHTable.getIndexStr(Arrays.asList("", null)));
    assertEquals("", LemonWrapperHTable.getIndexStr(null));
  }
}
