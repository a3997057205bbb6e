/**
 * Records build details for this package as an annotation on its declaration.
 */
@VersionAnnotation(version = "0.20.0~1-1.cloudera", revision = "", user = "root", date = "Fri Sep 18 03:04:35 EDT 2009", url = "git://build-host.example/tmp/topdir/BUILD/hbase-0.20.0")
package org.apache.hadoop.hbase;
