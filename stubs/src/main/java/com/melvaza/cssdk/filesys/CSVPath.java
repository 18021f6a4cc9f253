/* Stand-in for the content server SDK, written from the project's callers. */
package com.melvaza.cssdk.filesys;

/**
 * A content server path: [//server]/store/branch[/subbranch...]/(WORKAREA/name|STAGING|EDITION/name)/area/relative/path.
 */
public class CSVPath implements Comparable<CSVPath> {

    static final String WORKAREA = "WORKAREA";
    static final String STAGING = "STAGING";
    static final String EDITION = "EDITION";

    protected final String mServer;
    protected final String mPath;

    public CSVPath(String path) {
        String p = (path == null) ? "" : path.replace('\\', '/').trim();
        String server = null;
        if (p.startsWith("//")) {
            int end = p.indexOf('/', 2);
            server = (end < 0) ? p.substring(2) : p.substring(2, end);
            p = (end < 0) ? "" : p.substring(end);
        }
        mServer = server;
        mPath = normalize(p, server != null || p.startsWith("/"));
    }

    public CSVPath(CSVPath vpath) {
        this(vpath == null ? null : vpath.toString());
    }

    static String normalize(String path, boolean absolute) {
        StringBuilder sb = new StringBuilder();
        for (String seg : path.split("/")) {
            if (seg.isEmpty() || seg.equals(".")) {
                continue;
            }
            if (sb.length() > 0 || absolute) {
                sb.append('/');
            }
            sb.append(seg);
        }
        return (absolute && sb.length() == 0) ? "/" : sb.toString();
    }

    String[] segments() {
        String p = mPath.startsWith("/") ? mPath.substring(1) : mPath;
        return p.isEmpty() ? new String[0] : p.split("/");
    }

    /** Index of the area keyword among the segments, or -1. */
    int areaIndex() {
        String[] s = segments();
        for (int i = 2; i < s.length; i++) {
            if (s[i].equals(STAGING) || ((s[i].equals(WORKAREA) || s[i].equals(EDITION)) && i + 1 < s.length)) {
                return i;
            }
        }
        return -1;
    }

    /** Number of segments up to the end of the area, or -1 when the path names no area. */
    int areaEnd() {
        int i = areaIndex();
        return (i < 0) ? -1 : (segments()[i].equals(STAGING) ? i + 1 : i + 2);
    }

    private CSVPath prefix(int count) {
        String[] s = segments();
        String lead = (mServer != null) ? "//" + mServer + "/" : (mPath.startsWith("/") ? "/" : "");
        return new CSVPath(lead + String.join("/", java.util.Arrays.copyOf(s, count)));
    }

    public CSVPath concat(String path) {
        String rest = (path == null) ? "" : path.replaceFirst("^/+", "");
        if (rest.isEmpty()) {
            return new CSVPath(this);
        }
        return new CSVPath(toString().endsWith("/") ? toString() + rest : toString() + "/" + rest);
    }

    public boolean contains(CSVPath other) {
        if (other == null) {
            return false;
        }
        String mine = mPath;
        String theirs = other.mPath;
        return theirs.equals(mine) || theirs.startsWith(mine.endsWith("/") ? mine : mine + "/");
    }

    public boolean equalsIgnoreCase(CSVPath other) {
        return other != null && getPathNoServer().toString().equalsIgnoreCase(other.getPathNoServer().toString());
    }

    public boolean equalsIgnoreServer(CSVPath other) {
        return other != null && mPath.equals(other.mPath);
    }

    public CSVPath getArea() {
        int end = areaEnd();
        return (end < 0) ? null : prefix(end);
    }

    public String getAreaName() {
        int i = areaIndex();
        if (i < 0) {
            return null;
        }
        String[] s = segments();
        return s[i].equals(STAGING) ? STAGING : s[i + 1];
    }

    /** The path inside the area; a relative path without an area is already area-relative. */
    public CSAreaRelativePath getAreaRelativePath() {
        int end = areaEnd();
        if (end < 0) {
            return (mServer == null && !mPath.startsWith("/")) ? new CSAreaRelativePath(mPath) : null;
        }
        String[] s = segments();
        return new CSAreaRelativePath(String.join("/", java.util.Arrays.copyOfRange(s, end, s.length)));
    }

    /** 0: no area, 1: workarea, 2: staging, 3: edition. */
    public int getAreaType() {
        int i = areaIndex();
        if (i < 0) {
            return 0;
        }
        String k = segments()[i];
        return k.equals(WORKAREA) ? 1 : (k.equals(STAGING) ? 2 : 3);
    }

    public CSVPath getBranch() {
        int i = areaIndex();
        if (i >= 0) {
            return prefix(i);
        }
        return (segments().length >= 2) ? new CSVPath(this) : null;
    }

    public String getBranchName() {
        CSVPath branch = getBranch();
        return (branch == null) ? null : branch.getName();
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }

    public String getName() {
        String[] s = segments();
        return (s.length == 0) ? "" : s[s.length - 1];
    }

    public CSVPath getParentPath() {
        String[] s = segments();
        return (s.length == 0) ? null : prefix(s.length - 1);
    }

    public CSVPath getPathNoServer() {
        return new CSVPath(mPath);
    }

    public CSVPath getStore() {
        return (segments().length == 0) ? null : new CSVPath("/" + segments()[0]);
    }

    public String getStoreName() {
        return (segments().length == 0) ? null : segments()[0];
    }

    public boolean isEmpty() {
        return mPath.isEmpty() || mPath.equals("/");
    }

    @Override
    public int compareTo(CSVPath other) {
        return toString().compareTo(other.toString());
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof CSVPath) && o.getClass() == getClass() && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return ((mServer == null) ? "" : "//" + mServer) + mPath;
    }
}
