/*
 * Same handle pattern for a native-side record of a mode string and three long port numbers. Each
 * accessor crosses to native code on every call, and equals, hashCode and toString are built from
 * those four reads.
 */
package bridge;

import go.Seq;

public final class TunnelGeneral implements Seq.Proxy {
    static { Bridge.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public TunnelGeneral(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    /**
     * Asks the native side for a new object, then registers this wrapper against the refnum it
     * returns.
     */
    public TunnelGeneral() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    public final native void setMode(String v);

    public final native String getMode();

    public final native void setHTTPPort(long v);

    public final native long getHTTPPort();

    public final native void setSocksPort(long v);

    public final native long getSocksPort();

    public final native void setRedirectPort(long v);

    public final native long getRedirectPort();

    @Override public boolean equals(Object o) {
        // Compares Mode null-safely, then each port as a long; the refnum plays no part, so
        // separate handles with equal values are equal.
        if (o == null || !(o instanceof TunnelGeneral)) {
            return false;
        }
        TunnelGeneral that = (TunnelGeneral)o;
            java.lang.String thisMode = this.getMode();
            java.lang.String thatMode = that.getMode();
            if (thisMode == null) {
                if (thatMode != null)
                    return false;
            } else if (!thisMode.equals(thatMode))
                return false;
            if (this.getHTTPPort() != that.getHTTPPort())
                return false;
            if (this.getSocksPort() != that.getSocksPort())
                return false;
            if (this.getRedirectPort() != that.getRedirectPort())
                return false;
        return true;
    }

    @Override public int hashCode() {
        // The three ports are boxed to Long inside the array, matching exactly the fields equals
        // checks. For example, two handles that both hold mode m and ports 7890, 7891 and 0
        // produce the same hash.
        return java.util.Arrays.hashCode(new Object[] {this.getMode(), this.getHTTPPort(), this.getSocksPort(), this.getRedirectPort()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("TunnelGeneral").append("{");
        b.append("Mode:").append(this.getMode()).append(",");
        b.append("HTTPPort:").append(this.getHTTPPort()).append(",");
        b.append("SocksPort:").append(this.getSocksPort()).append(",");
        // Like the other fields, RedirectPort is followed by a comma, so the text ends with ",}".
        b.append("RedirectPort:").append(this.getRedirectPort()).append(",");
        return b.append("}").toString();
    }
}
