/*
 * Holder of a label, offset and flags; EngineHandler takes one as videoSource.
 */
package com.ixrator.psengine;

final class TrackInfo {
        private NativeHelper helper;
        public String label;
        public long offset;
        public int flags;

        TrackInfo(NativeHelper helper) {
            this.helper = helper;
        }
    }
