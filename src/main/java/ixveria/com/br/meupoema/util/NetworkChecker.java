/*
 * Eagerly created singleton that reports whether the device has an active, connected network,
 * using ConnectivityManager's active network info.
 */
package ixveria.com.br.meupoema.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.appcompat.app.AppCompatActivity;

public class NetworkChecker
{
    private static final NetworkChecker instance = new NetworkChecker();

    private NetworkChecker()
    {
    }

    public static NetworkChecker getInstance()
    {
        return instance;
    }

    public boolean isNetworkAvailable(AppCompatActivity context)
    {
        ConnectivityManager cm = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        // A missing connectivity service yields null, which the return treats as offline.
        NetworkInfo  networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;

        return networkInfo != null && networkInfo.isConnected();
    }
}
