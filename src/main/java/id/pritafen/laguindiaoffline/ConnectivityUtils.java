package id.pritafen.laguindiaoffline;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    /**
     * True when any network interface is up. There is no Context here to ask the
     * ConnectivityManager, so the JVM's interfaces decide; loopback counts, since a server on this
     * device is reachable through it.
     */
    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when it finds no interfaces, which counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // Also reached when listing the interfaces throws.
        return false;
    }

    /**
     * Downloads go to external storage, so it must be writable as well.
     */
    public static boolean canDownload() {
        // Both must hold; online with no mounted storage means no download.
        return isOnline() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
