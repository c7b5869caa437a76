/*
 * Tests RequestHeaderSetter on an unconnected HttpURLConnection by reading the request properties
 * back after each call.
 */
package unnamed

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

class RequestHeaderSetterTest {
    @Test
    fun modeZeroReplacesAndModeOneAddsAValue() {
        // openConnection doesn't connect, so headers can be set and read back with no server
        // listening.
        val connection = URL("http://127.0.0.1/").openConnection() as HttpURLConnection
        RequestHeaderSetter(0, connection).invoke("Accept", "text/html")
        RequestHeaderSetter(0, connection).invoke("Accept", "text/plain")
        assertEquals(listOf("text/plain"), connection.requestProperties["Accept"])
        RequestHeaderSetter(1, connection).invoke("Accept", "text/html")
        assertEquals(listOf("text/html", "text/plain"), connection.requestProperties["Accept"])
    }
}
