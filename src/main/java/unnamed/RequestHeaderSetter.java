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
    public final int $mode;
    public final Object connection;

    @Override
    public final Unit invoke(String str, String str2) {
        if (this.$mode != 0) {
            if (this.$mode == 1) {
                Intrinsics.checkNotNullParameter(str, "key");
                Intrinsics.checkNotNullParameter(str2, "value");
                ((HttpURLConnection) this.connection).addRequestProperty(str, str2);
                return Unit.INSTANCE;
            }
            // Any mode other than 0 or 1 ends here; throwing null raises a NullPointerException.
            throw null;
        }
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(str2, "values");
        ((HttpURLConnection) this.connection).setRequestProperty(str, str2);
        return Unit.INSTANCE;
    }

    /**
     * obj must be an HttpURLConnection; a wrong type fails only when invoke casts it.
     */
    public RequestHeaderSetter(int i, Object obj) {
        super(2);
        this.$mode = i;
        this.connection = obj;
    }
}
