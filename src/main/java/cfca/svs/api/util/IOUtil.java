package cfca.svs.api.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IOUtil {

    /**
     * @return all bytes of the file; a missing file throws an IOException
     */
    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    /**
     * @return the file's text, such as the Base64 signatures and envelopes that Demo saves
     */
    public static String readFile2(String path) throws IOException {
        return new String(readFile(path), StandardCharsets.UTF_8);
    }

    /**
     * Sends one message: its length as 4 bytes, big-endian, then exactly that many bytes.
     */
    public static void sendLengthValue(OutputStream out, byte[] value) throws IOException {
        // DataOutputStream writes the int big-endian, so 5 bytes go out as 00 00 00 05 and then
        // the 5 bytes. The flush pushes them through any buffer under out. The wrapper is not
        // closed, so out stays open for the reply.
        DataOutputStream dataOut = new DataOutputStream(out);
        dataOut.writeInt(value.length);
        dataOut.write(value);
        dataOut.flush();
    }

    /**
     * Reads one message framed as sendLengthValue writes it.
     */
    public static byte[] readLengthValue(InputStream in) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        // The first 4 bytes give the size of the array. A stream that ends before the 4 bytes or
        // before that many bytes have come throws EOFException, never a short or empty value.
        byte[] value = new byte[dataIn.readInt()];
        dataIn.readFully(value);
        return value;
    }

    /**
     * @return a socket connected within timeout milliseconds; throws when the host does not accept
     */
    public static Socket createNewSocket(String host, int port, int timeout) throws IOException {
        // Connecting an unbound socket is what lets the timeout bound the connect. A timeout of 0
        // waits with no limit.
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }
}
