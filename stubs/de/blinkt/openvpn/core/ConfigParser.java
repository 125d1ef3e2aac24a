// Stand-in for the OpenVPN engine (ics-openvpn): reads the `remote`, `port` and `proto` lines of an .ovpn config
// (comments and inline <tag>...</tag> blocks are skipped) into a VpnProfile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfigParser {
    private final List<String[]> remotes = new ArrayList<>();
    private String port = "1194";
    private String proto = "udp";

    /**
     * Keeps only remote, port and proto; the real parser reads every option and can throw on
     * malformed input.
     */
    public void l(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String block = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (block != null) {
                if (line.equals("</" + block + ">")) block = null;
            } else if (line.startsWith("<") && line.endsWith(">")) {
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                String[] words = line.split("\\s+");
                if (words[0].equals("remote")) remotes.add(Arrays.copyOfRange(words, 1, words.length));
                else if (words[0].equals("port") && words.length > 1) port = words[1];
                else if (words[0].equals("proto") && words.length > 1) proto = words[1];
            }
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        if (!remotes.isEmpty()) {
            profile.j0 = new Connection[remotes.size()];
            for (int i = 0; i < remotes.size(); i++) {
                String[] r = remotes.get(i);
                Connection c = new Connection();
                c.n = r.length > 0 ? r[0] : "";
                c.port = r.length > 1 ? r[1] : port;
                c.udp = !(r.length > 2 ? r[2] : proto).startsWith("tcp");
                profile.j0[i] = c;
            }
        }
        return profile;
    }
}
