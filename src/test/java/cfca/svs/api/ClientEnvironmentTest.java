/*
 * Tests ClientEnvironment's settings from a named resource bundle and SVBusiness's failure when no
 * host accepts. The first two tests load a bundle by name and check either the host list, port and
 * timeout it yields or the MissingResourceException for an absent key. The last test sets the
 * static fields by hand and expects SVBusiness's fixed no-server message.
 */
package cfca.svs.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.ServerSocket;
import java.util.MissingResourceException;

import org.junit.Test;

public class ClientEnvironmentTest {

    @Test
    public void readsHostsPortAndTimeoutFromTheBundle() throws Exception {
        ClientEnvironment.initClientEnvironment("testconfig");
        assertArrayEquals(new String[] {"127.0.0.2", "127.0.0.1"}, ClientEnvironment.hosts);
        assertEquals(9100, ClientEnvironment.port);
        assertEquals(500, ClientEnvironment.connectTimeout);
    }

    @Test
    public void aMissingKeyThrows() {
        assertThrows(MissingResourceException.class, () -> ClientEnvironment.initClientEnvironment("noport"));
    }

    @Test
    public void noServerListeningEndsInTheNoServerException() throws Exception {
        // Binding to port 0 and closing at once gives a port with no listener, so every connection
        // attempt to it fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // These fields are static, so the values set here stay in force for any later test in the
        // same JVM.
        ClientEnvironment.hosts = new String[] {"127.0.0.1"};
        ClientEnvironment.port = closed.getLocalPort();
        Exception e = assertThrows(Exception.class, () -> new SVBusiness().emptyTest());
        assertEquals("没有可用的服务器", e.getMessage());
    }
}
