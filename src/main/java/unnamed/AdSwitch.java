/*
 * Plain static fields with no locking, read and written directly by whichever component needs
 * them. ConnectViewModel copies timeText and durationText into its LiveData, allows ads only while
 * adsDisabled is false, and DeviceInfo.getHeaders adds tokenInfo's token once one is present.
 */
package unnamed;

import com.pelronix.ravo.dao.ServerInfo;
import com.pelronix.ravo.dao.TokenInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide state shared by the VPN service, the screens and the ad code: the connection and
 * protocol enums, the running session clock and traffic, the node lists, the token and the
 * ads-off switch.
 */
public class AdSwitch {
    public enum ConnectionState { CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING }

    /**
     * ConnectViewModel maps a profile's protocol number to these by ordinal (0 AUTO, 1 OPENVPN, 2
     * OPENVPNTCP, 3 IKEV2), so reordering the constants changes which mode a number selects.
     */
    public enum ServerType { AUTO, OPENVPN, OPENVPNTCP, IKEV2 }

    public static boolean adsDisabled = false;

    // Session clock ("HH:MM:SS" and "HHh MMm SSs") and traffic, written by BaseVPNService.
    public static String timeText = "00:00:00";
    public static String durationText = "00:00:00";
    public static long elapsedMillis = 0;
    public static long rxStart = 0;
    public static long txStart = 0;
    public static long rxDelta = 0;
    public static long txDelta = 0;
    public static boolean stopRequested = false;

    // Default-route flags (IPv4, IPv6) handed to the OpenVPN profile: all traffic goes through the tunnel.
    public static boolean useDefaultRoute = true;
    public static boolean useDefaultRouteV6 = true;

    public static List<ServerInfo> allServers = new ArrayList<>();
    public static List<ServerInfo> sortedServers = new ArrayList<>();
    public static List<ServerInfo> unsortedServers = new ArrayList<>();

    public static TokenInfo tokenInfo;
    // Until the install upload has succeeded once, it is still to be sent.
    public static boolean uploadPending = true;
}
