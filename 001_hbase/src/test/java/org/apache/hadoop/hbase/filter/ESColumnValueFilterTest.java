/*
 * Checks that ESColumnValueFilter always asks Elasticsearch for the stored field "rowkey". With
 * URL parameters it is appended to the stored_fields value, and with a JSON body it is added to
 * the stored_fields array.
 */
package org.apache.hadoop.hbase.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ESColumnValueFilterTest {

  /**
   * A null key gives an empty parameter map.
   */
  private static String storedFields(String key, String value) {
    Map<String, String> params = new HashMap<>();
    if (key != null) {
      params.put(key, value);
    }
    return new ESColumnValueFilter(null, params, null).getReqParameters().get("stored_fields");
  }

  private static String body(String body) {
    return new ESColumnValueFilter(null, null, body).getReqBodyJson();
  }

  @Test
  public void parametersGetRowkey() {
    assertEquals("rowkey", storedFields(null, null));
    assertEquals("rowkey", storedFields("q", "name:ann"));
    assertEquals("rowkey", storedFields("stored_fields", ""));
    assertEquals("id,name,rowkey", storedFields("stored_fields", "id,name"));
    assertEquals("name,rowkey", storedFields("stored_fields", "name,rowkey"));
    // "rowkey" is only recognised as a whole name, so "rowkey2" still gets it appended.
    assertEquals("rowkey2,rowkey", storedFields("stored_fields", "rowkey2"));
  }

  @Test
  public void bodyGetsRowkey() {
    assertEquals("{\"query\":{},\"stored_fields\":[\"rowkey\"]}", body("{\"query\":{}}"));
    assertEquals("{\"stored_fields\":[\"name\",\"rowkey\"]}", body("{\"stored_fields\":[\"name\"]}"));
    // A body whose stored_fields already lists rowkey comes back unchanged, spacing included.
    assertEquals("{ \"stored_fields\": [\"rowkey\"] }", body("{ \"stored_fields\": [\"rowkey\"] }"));
    // When only a body is given, the parameter map stays null.
    assertNull(new ESColumnValueFilter(null, null, "{}").getReqParameters());
  }
}
