package unnamed;

import g.i;
import g.n.b.p;
import g.n.c.j;
import g.n.c.k;

import java.net.HttpURLConnection;

/**
 * Applies a request header to the wrapped connection: mode 0 replaces the header, mode 1 appends to it.
 */
public final class RequestHeaderSetter extends k implements p<String, String, i> {
    public final int $mode;
    public final Object connection;

    @Override
    public final i c(String str, String str2) {
        if (this.$mode != 0) {
            if (this.$mode == 1) {
                j.e(str, "key");
                j.e(str2, "value");
                ((HttpURLConnection) this.connection).addRequestProperty(str, str2);
                return i.a;
            }
            // Any mode other than 0 or 1 ends here; throwing null raises a NullPointerException.
            throw null;
        }
        j.e(str, "key");
        j.e(str2, "values");
        ((HttpURLConnection) this.connection).setRequestProperty(str, str2);
        return i.a;
    }

    /**
     * obj must be an HttpURLConnection; a wrong type fails only when c casts it.
     */
    public RequestHeaderSetter(int i, Object obj) {
        super(2);
        this.$mode = i;
        this.connection = obj;
    }
}
