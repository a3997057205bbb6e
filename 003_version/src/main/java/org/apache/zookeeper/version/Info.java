/*
 * Defines build identification constants: numeric version parts, a text qualifier, a revision
 * number and hash, and a build timestamp.
 */
package org.apache.zookeeper.version;

/**
 * This class just defines the version helpers
 */
public interface Info {
    /**
     * As compile-time constants, these values are inlined into any code that reads them when it is
     * compiled.
     */
    public static final int MAJOR = 3;

    public static final int MINOR = 5;

    public static final int MICRO = 9;

    public static final String QUALIFIER = "1";

    public static final int REVISION = -1;

    public static final String REVISION_HASH = "1466d93d0dd7098f710bf9fa3ec379ab6771b669";

    public static final String BUILD_DATE = "06/02/2022 09:33 GMT";

}
