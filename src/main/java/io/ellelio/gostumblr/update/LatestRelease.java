package io.ellelio.gostumblr.update;

/** The newest release on the app's server. */
public final class LatestRelease {
    /** The release's tag, e.g. "v0.3.0". */
    public final String version;
    public final String notes;
    public final long size;
    /** The APK's address. */
    public final String url;

    public LatestRelease(String version, String notes, long size, String url) {
        this.version = version;
        this.notes = notes;
        this.size = size;
        this.url = url;
    }
}
