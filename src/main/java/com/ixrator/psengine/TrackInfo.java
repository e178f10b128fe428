package com.ixrator.psengine;

/**
 * Holds a label, offset and flags; arrives as a video source.
 */
final class TrackInfo {
        private NativeHelper engine;
        public String label;
        public long offset;
        public int flags;

        TrackInfo(NativeHelper helper) {
            this.engine = helper;
        }
    }
