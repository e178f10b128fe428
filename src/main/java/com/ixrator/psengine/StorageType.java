package com.ixrator.psengine;

/**
 * Kinds of storage volume that ObbDownloader.describeStorage names.
 */
final class StorageType {
    static final int INTERNAL = 0;
    static final int EXTERNAL = 1;
    static final int UNKNOWN = 2;
}
