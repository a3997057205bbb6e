/*
 * Command-line demo of a search-backed scan. It points the HBase client at the custom connection
 * class, so the opened table answers a scan carrying an ESColumnValueFilter with the rows that the
 * given index's search returns. Each row key is then printed, followed by its cells as
 * family:qualifier = value.
 */
package org.lemon.example;

import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.filter.ESColumnValueFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Scans a table through Elasticsearch and prints each row. Arguments: table, index, JSON body.
 */
public class SearchExample {

  public static void main(String[] args) throws Exception {
    // Which cluster is reached comes from the hbase-site.xml found on the classpath.
    Configuration conf = HBaseConfiguration.create();
    // Given by name, so a wrong string only fails when the connection is created.
    conf.set("hbase.client.connection.impl",
        "org.apache.hadoop.hbase.client.LemonConnectionImplementation");
    // The table is closed before the connection.
    try (Connection connection = ConnectionFactory.createConnection(conf);
        Table table = connection.getTable(TableName.valueOf(args[0]))) {
      Scan scan = new Scan();
      // Fewer than three arguments throws ArrayIndexOutOfBoundsException. The table must carry the
      // hbase.index.es.enabled flag, otherwise the scan fails with DoNotRetryIOException.
      scan.setFilter(new ESColumnValueFilter(Collections.singletonList(args[1]), null, args[2]));
      for (Result result : table.getScanner(scan)) {
        System.out.println(Bytes.toString(result.getRow()));
        // Values are decoded as UTF-8, so binary cell values print garbled.
        for (Cell cell : result.rawCells()) {
          System.out.println("  " + Bytes.toString(CellUtil.cloneFamily(cell)) + ":"
              + Bytes.toString(CellUtil.cloneQualifier(cell)) + " = "
              + Bytes.toString(CellUtil.cloneValue(cell)));
        }
      }
    }
  }
}
