// Stand-in for the OpenVPN engine (ics-openvpn): starts a tunnel from an inline .ovpn config.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.pelronix.ravo.app.R;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.IOException;
import java.io.StringReader;

public class OpenVpnApi {
    public static void a(Context context, String inlineConfig) throws IOException, RemoteException {
        ConfigParser cp = new ConfigParser();
        cp.l(new StringReader(inlineConfig));
        VpnProfile profile = cp.convertProfile();
        int check = profile.b(context);
        if (check != R.string.no_error_found) {
            throw new RemoteException(context.getString(check));
        }
        ProfileManager.getInstance(context).a(profile);
        context.startService(new Intent(context, OpenVPNService.class)
                .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString()));
    }
}
