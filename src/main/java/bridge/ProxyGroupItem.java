/*
 * Java handle for a record whose fields live on the native side, addressed by an integer refnum.
 * Every getter and setter is a native call, so equals, hashCode and toString read the current
 * native values each time rather than cached Java state. A handle either wraps an existing refnum
 * or asks __New for a fresh one. Both constructors then register the wrapper with Seq's reference
 * tracking.
 */
package bridge;

import go.Seq;

public final class ProxyGroupItem implements Seq.Proxy {
    static { Bridge.touch(); }

    public final int refnum;

    @Override public final int incRefnum() {
        // Raises the native reference count for this refnum through Seq before handing the number
        // out, as Seq.Proxy requires.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an object the native side already holds under this refnum instead of creating one.
     */
    public ProxyGroupItem(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public ProxyGroupItem() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

    public static native int __New();

    public final native void setName(String v);

    public final native String getName();

    public final native void setType(String v);

    public final native String getType();

    public final native void setCurrent(String v);

    public final native String getCurrent();

    public final native void setDelay(long v);

    public final native long getDelay();

    public native void queryAllProxies(ProxyCollection proxyCollection);

    /**
     * Equality is by field values, not by refnum: two handles with different refnums but the same
     * Name, Type, Current and Delay compare equal. A null string matches only null.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ProxyGroupItem)) {
            return false;
        }
        ProxyGroupItem that = (ProxyGroupItem)o;
            java.lang.String thisName = this.getName();
            java.lang.String thatName = that.getName();
            if (thisName == null) {
                if (thatName != null)
                    return false;
            } else if (!thisName.equals(thatName))
                return false;
            java.lang.String thisType = this.getType();
            java.lang.String thatType = that.getType();
            if (thisType == null) {
                if (thatType != null)
                    return false;
            } else if (!thisType.equals(thatType))
                return false;
            java.lang.String thisCurrent = this.getCurrent();
            java.lang.String thatCurrent = that.getCurrent();
            if (thisCurrent == null) {
                if (thatCurrent != null)
                    return false;
            } else if (!thisCurrent.equals(thatCurrent))
                return false;
            if (this.getDelay() != that.getDelay())
                return false;
        return true;
    }

    @Override public int hashCode() {
        // Hashes the same four fields equals compares, with Delay boxed as a Long, so equal
        // handles hash alike.
        return java.util.Arrays.hashCode(new Object[] {this.getName(), this.getType(), this.getCurrent(), this.getDelay()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        // The output keeps a comma after the last field, e.g.
        // ProxyGroupItem{Name:a,Type:b,Current:c,Delay:120,}.
        b.append("ProxyGroupItem").append("{");
        b.append("Name:").append(this.getName()).append(",");
        b.append("Type:").append(this.getType()).append(",");
        b.append("Current:").append(this.getCurrent()).append(",");
        b.append("Delay:").append(this.getDelay()).append(",");
        return b.append("}").toString();
    }
}
