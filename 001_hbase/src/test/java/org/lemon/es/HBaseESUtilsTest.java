/*
 * Checks that one HttpHost is built per comma-separated item, with http assumed when an item has
 * no scheme.
 */
package org.lemon.es;

import static org.junit.Assert.assertArrayEquals;

import org.apache.http.HttpHost;
import org.junit.Test;

public class HBaseESUtilsTest {

  @Test
  public void endpointsBecomeHosts() {
    assertArrayEquals(new HttpHost[] {new HttpHost("es1", 9200), new HttpHost("es2", 9201, "https")},
        HBaseESUtils.getESHost("es1:9200,https://es2:9201"));
  }
}
