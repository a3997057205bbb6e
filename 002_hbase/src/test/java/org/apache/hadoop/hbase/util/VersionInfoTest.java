/*
 * Pins the version, user, date and URL strings that VersionInfo reports to fixed values, so a
 * build with other metadata fails this test.
 */
package org.apache.hadoop.hbase.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionInfoTest {

  @Test
  public void reportsThisBuild() {
    assertEquals("0.20.0~1-1.cloudera", VersionInfo.getVersion());
    assertEquals("root", VersionInfo.getUser());
    assertEquals("Fri Sep 18 03:04:35 EDT 2009", VersionInfo.getDate());
    assertEquals("git://build-host.example/tmp/topdir/BUILD/hbase-0.20.0", VersionInfo.getUrl());
  }
}
