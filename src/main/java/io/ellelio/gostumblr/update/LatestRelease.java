package io.ellelio.gostumblr.update;

/** The newest release on the app's server. */
public final class LatestRelease {
    /** The release's tag, e.g. "v0.3.0". */
    public final String version;
    public final String notes;
    /** The APK's size in bytes. */
    public final long size;
    /** Where the APK is downloaded from. */
    public final String url;

    public LatestRelease(String version, String notes, long size, String url) {
        this.version = version;
        this.notes = notes;
        this.size = size;
        this.url = url;
    }
}
