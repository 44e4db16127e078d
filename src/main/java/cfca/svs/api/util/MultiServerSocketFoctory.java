/*
 * Opens a socket to the host at a shared, volatile index; when that fails it retries under a lock
 * on the hosts array, advancing the index so later calls start at the next host.
 */
package cfca.svs.api.util;

import cfca.svs.api.ClientEnvironment;

import java.net.Socket;

public class MultiServerSocketFoctory {

    private static volatile int validateIndex = 0;

    public static Socket createSocket() {
        Socket socket = null;
        try {
            socket = IOUtil.createNewSocket(ClientEnvironment.hosts[validateIndex], ClientEnvironment.port,
                    ClientEnvironment.connectTimeout);
            return socket;
        } catch (Exception e) {
            synchronized (ClientEnvironment.hosts) {
                int hostsSize = ClientEnvironment.hosts.length;
                // Caps the rotation at two hosts, so hosts[2] and beyond are never tried; with one
                // host the index stays 0.
                if(hostsSize > 2){
                    hostsSize = 2;
                }
                for (int i = 0; i < hostsSize; i++) {
                    int index = validateIndex;
                    String host = ClientEnvironment.hosts[index];
                    try {
                        socket = IOUtil.createNewSocket(host, ClientEnvironment.port, ClientEnvironment.connectTimeout);
                    } catch (Exception e2) {
                        validateIndex = (index+1) % hostsSize;
                        continue;
                    }
                    break;
                }
                // Null when every attempt failed.
                return socket;
            }
        }
    }
}
