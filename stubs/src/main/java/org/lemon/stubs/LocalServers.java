/*
 * Local stand-ins for a deployment: a real HBase mini cluster and a real Elasticsearch node, both
 * in this process on loopback, loaded with the sample table and index "people".
 */
package org.lemon.stubs;

import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class LocalServers {

  // row key, name, city
  private static final String[][] PEOPLE = {
      {"row1", "Ann Smith", "Paris"}, {"row2", "Bob Jones", "Oslo"}, {"row3", "Carl Jones", "Rome"}};

  /** Starts both servers (ZooKeeper port 0 picks a free one) and returns the HBase client settings. */
  public static Configuration start(int zkPort, int httpPort) throws Exception {
    Node node = new EsNode(Settings.builder()
        .put("path.home", Files.createTempDirectory("es").toString())
        .put("network.host", "127.0.0.1").put("http.port", httpPort)
        .put("discovery.type", "single-node").build());
    node.start();

    HBaseTestingUtility hbase = new HBaseTestingUtility();
    hbase.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", zkPort);
    hbase.startMiniCluster();
    HTableDescriptor people = new HTableDescriptor(TableName.valueOf("people"));
    people.addFamily(new HColumnDescriptor("f"));
    people.setValue("hbase.index.es.enabled", "true");
    people.setValue("hbase.index.es.endpoint", "127.0.0.1:" + httpPort);
    hbase.getHBaseAdmin().createTable(people);

    Client es = node.client();
    es.admin().indices().prepareCreate("people")
        .setSettings(Settings.builder().put("number_of_shards", 1).put("number_of_replicas", 0))
        .addMapping("_doc", "rowkey", "type=keyword,store=true", "name", "type=text",
            "city", "type=text").get();
    try (Table table = hbase.getConnection().getTable(people.getTableName())) {
      for (String[] person : PEOPLE) {
        Put put = new Put(Bytes.toBytes(person[0]));
        put.addColumn(Bytes.toBytes("f"), Bytes.toBytes("name"), Bytes.toBytes(person[1]));
        put.addColumn(Bytes.toBytes("f"), Bytes.toBytes("city"), Bytes.toBytes(person[2]));
        table.put(put);
        es.prepareIndex("people", "_doc", person[0]).setSource("rowkey",
            Base64.getEncoder().encodeToString(Bytes.toBytes(person[0])), "name", person[1],
            "city", person[2]).get();
      }
    }
    es.admin().indices().prepareRefresh("people").get();
    return hbase.getConfiguration();
  }

  public static void main(String[] args) throws Exception {
    start(2181, 9200);
    System.out.println("HBase: ZooKeeper at 127.0.0.1:2181; Elasticsearch: http://127.0.0.1:9200;"
        + " sample table and index: people. Stop with Ctrl-C.");
    Thread.currentThread().join();
  }

  private static class EsNode extends Node {
    EsNode(Settings settings) {
      super(InternalSettingsPreparer.prepareEnvironment(settings, null),
          Collections.singletonList(Netty4Plugin.class), true);
    }

    /**
     * The empty body means the derived node name never reaches the logging setup, whereas
     * Elasticsearch's own server launcher passes it on there.
     */
    @Override
    protected void registerDerivedNodeNameWithLogger(String nodeName) {
    }
  }
}
