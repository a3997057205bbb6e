package org.lemon.es;

import org.apache.http.HttpHost;

/**
 * Reads the table value "hbase.index.es.endpoint".
 */
public class HBaseESUtils {

  // "host:port,http://host:port" gives one HttpHost an item
  public static HttpHost[] getESHost(String endpoints) {
    String[] items = endpoints.split(",");
    HttpHost[] hosts = new HttpHost[items.length];
    for (int i = 0; i < items.length; i++) {
      hosts[i] = HttpHost.create(items[i].trim());
    }
    return hosts;
  }
}
