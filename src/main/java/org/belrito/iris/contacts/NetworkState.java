/*
 * Reports the device's network situation: whether a network is active or connecting, whether the
 * active network is Wi-Fi, which Wi-Fi or mobile network is connected, and whether airplane mode
 * is on or a SIM is present. The instance methods read the connectivity service through a context,
 * while the static helpers need a non-null context passed in. The single instance is built lazily
 * from the application context, and resetInstance clears it so the next getInstance call builds a
 * fresh one.
 */
package org.belrito.iris.contacts;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.belrito.iris.util.AppUtils;

/** 
 * Cette classe permet d'identifier l'etat réseau de l'appareil.
 */
public class NetworkState{

	private static NetworkState instance;
	private final Context context;

	private NetworkState(Context context){
		this.context = context;
	}

	public static NetworkState getInstance(){
		// The instance is created on the first call, and later calls return that same object until
		// resetInstance clears it.
		if(instance == null) instance = new NetworkState(AppUtils.getAppContext());
		return instance;
	}

	/**
	 * Return connectivity state.
	 * @return true Connected <br>
	 *         false Disconnected.
	 */
	public boolean isConnected(Context pContext){
		// A null context falls back to the application context, so this method, unlike
		// isWifiConnected, accepts null.
		if(pContext == null) pContext = AppUtils.getAppContext();
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts, and having no active network gives
		// false.
		return nInfo != null && nInfo.isConnectedOrConnecting();
	}

	/**
	 * Get the first connected and available Wi-Fi or mobile network.
	 * @return {@link NetworkInfo} Network information if available, otherwise {@code null}.
	 */
	public static NetworkInfo getConnectedNetworkInfo(Context pContext){
		ConnectivityManager cm = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		if(netInfo != null){
			for(NetworkInfo ni : netInfo){
				// Entries are checked in the order the service returns them, so a connected mobile
				// network listed before Wi-Fi is returned first.
				if(ni.getType() == ConnectivityManager.TYPE_WIFI)
					if(ni.isConnected() && ni.isAvailable()) return ni;
				if(ni.getType() == ConnectivityManager.TYPE_MOBILE)
					if(ni.isConnected() && ni.isAvailable()) return ni;
			}
		}
		return null;
	}

	/**
	 * Return Wi-Fi state info.
	 * @param context the context used to get the connectivity service
	 * @return True if Wi-Fi connected;<br>False if disconnected.
	 */
	public boolean isWifiConnected(Context context){
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();
		// Unlike isConnected, a network that is only connecting does not count here, and it must
		// also be of Wi-Fi type.
		return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
    public static void resetInstance(){
        instance = null;
    }


	public static boolean isAirplaneModeOn(Context context){
		// Below Android 4.2 the flag is read from system settings, and from global settings after
		// that. A missing value defaults to 0, which reads as off.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
			return Settings.System.getInt(context.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0) != 0;
		}else{
			return Settings.Global.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
	}

	public static boolean hasSimCard(Context context){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
			SubscriptionManager subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
			// Only slots 0 and 1 are queried, and an active subscription in either one gives true.
			SubscriptionInfo infoSim0 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
			SubscriptionInfo infoSim1 = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(1);
			return infoSim0 != null || infoSim1 != null;
		}else{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// On older versions, a non-null SIM serial number is taken to mean a card is present.
			if(telephonyManager.getSimSerialNumber() == null){
				return false;
			}else{
				return true;
			}
		}
	}

	public static boolean isCellularOnly(Context context){
		// Gives true only when airplane mode is off and a SIM is present. The Wi-Fi state is not
		// consulted.
		if(NetworkState.isAirplaneModeOn(context)){
			return false;
		}else{
			if(!NetworkState.hasSimCard(context)){
				return false;
			}else{
				return true;
			}
		}
	}
}
