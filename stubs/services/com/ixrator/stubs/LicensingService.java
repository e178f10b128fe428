/*
 * Stand-in for the store's licensing service, which can't be had here. It always refuses: no
 * licence is granted and no download address is given.
 */
package com.ixrator.stubs;

public final class LicensingService {

    /**
     * The service's answer: licensed with the download address, or refused with its reason.
     */
    public static final class Answer {
        public final boolean licensed;
        public final String url;
        public final String text;

        Answer(boolean licensed, String url, String text) {
            this.licensed = licensed;
            this.url = url;
            this.text = text;
        }
    }

    /**
     * Asks for the download address of the expansion files of packageName at versionCode (the
     * patch's alone when patchOnly) for the device deviceId.
     */
    public static Answer requestExpansionUrl(String packageName, int versionCode, String deviceId, boolean patchOnly) {
        return new Answer(false, null, "Not licensed: the store's licensing service is not available for "
                + packageName + " " + versionCode);
    }
}
