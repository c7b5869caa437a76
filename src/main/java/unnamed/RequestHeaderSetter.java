package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.net.HttpURLConnection;

/**
 * Applies a request header to the wrapped connection: mode 0 replaces the header, mode 1 appends to it.
 */
public final class RequestHeaderSetter extends Lambda<Unit> implements Function2<String, String, Unit> {
    public final int mode;
    public final Object connection;

    @Override
    public final Unit invoke(String key, String value) {
        if (this.mode != 0) {
            if (this.mode == 1) {
                Intrinsics.checkNotNullParameter(key, "key");
                Intrinsics.checkNotNullParameter(value, "value");
                ((HttpURLConnection) this.connection).addRequestProperty(key, value);
                return Unit.INSTANCE;
            }
            // Any mode other than 0 or 1 ends here; throwing null raises a NullPointerException.
            throw null;
        }
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "values");
        ((HttpURLConnection) this.connection).setRequestProperty(key, value);
        return Unit.INSTANCE;
    }

    /**
     * connection must be an HttpURLConnection; a wrong type fails only when invoke casts it.
     */
    public RequestHeaderSetter(int mode, Object connection) {
        super(2);
        this.mode = mode;
        this.connection = connection;
    }
}
