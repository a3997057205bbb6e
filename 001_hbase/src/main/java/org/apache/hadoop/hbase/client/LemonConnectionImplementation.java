package org.apache.hadoop.hbase.client;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ipc.RpcControllerFactory;
import org.apache.hadoop.hbase.security.User;

/**
 * Connection whose tables are LemonWrapperHTable, so scans carrying an ESColumnValueFilter can be
 * answered through Elasticsearch.
 */
public class LemonConnectionImplementation extends ConnectionManager.HConnectionImplementation {

  ConnectionManager.HConnectionImplementation delegator = null;


  private final ConnectionConfiguration connectionConfig;

  // Client rpc instance.
  private RpcRetryingCallerFactory rpcCallerFactory;

  private RpcControllerFactory rpcControllerFactory;

  private final RetryingCallerInterceptor interceptor;

  private final ServerStatisticTracker stats;

  /**
   * constructor
   * @param conf Configuration object
   */
  LemonConnectionImplementation(Configuration conf, boolean managed)
      throws IOException {
    this(conf, managed, null, null);
  }

  /**
   * constructor
   * @param conf Configuration object
   * @param pool the thread pool to use for batch operation in HTables used via this HConnection
   * @param managed passed through to the superclass
   */
  LemonConnectionImplementation(Configuration conf, boolean managed,
      ExecutorService pool, User user)
      throws IOException {
    super(conf, managed, pool, user);

    // Stats and interceptor are assigned first because the caller factory below is built from
    // both.
    this.stats = ServerStatisticTracker.create(conf);
    this.interceptor = (new RetryingCallerInterceptorFactory(conf)).build();
    this.connectionConfig = new ConnectionConfiguration(conf);

    this.rpcCallerFactory = RpcRetryingCallerFactory.instantiate(conf, interceptor, stats);
    this.rpcControllerFactory = RpcControllerFactory.instantiate(conf);

  }

  @Override
  public HTableInterface getTable(TableName tableName, ExecutorService pool) throws IOException {
    // Every table from this connection gets the caller and controller factories built in this
    // constructor.
    return new LemonWrapperHTable(tableName, this, connectionConfig,
        rpcCallerFactory, rpcControllerFactory, pool);
  }
}
