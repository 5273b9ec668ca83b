/*
 * Stands in for what the phone and its owner do around the app: before the app starts it starts the
 * backend stand-in (stubs/server) on 127.0.0.1 and points the app's settings at it (the API URL in
 * "hyr_driver", the GPS server through hyr.socket.ip / hyr.socket.port), grants the manifest's
 * permissions and gives the device a position; Places is the phone's geocoder, with the addresses
 * the host knows. Launch and the tests run the app with @Config(application = Host.App.class,
 * shadows = Host.Places.class).
 */
package host;

import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.HyrApplication;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static Backend backend;

    /** The app's application, started on a host whose servers run and whose settings point at them. */
    public static class App extends HyrApplication {
        @Override
        public void onCreate() {
            try {
                if (backend == null) {
                    backend = new Backend();
                    backend.start(0);
                    System.setProperty("hyr.socket.ip", "127.0.0.1");
                    System.setProperty("hyr.socket.port", "" + backend.getSocketPort());
                }
                backend.reset();
                getSharedPreferences("hyr_driver", MODE_PRIVATE).edit()
                        .putString("key_app_requesturl", backend.getUrl()).commit();
                backend.setPushContext(this);
                backend.setSmsMarks(getString(R.string.sms_body_contain_authcode),
                        getString(R.string.sms_body_contain_company));
                shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_PERMISSIONS).requestedPermissions);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            Places.list.clear();
            place(39.9087, 116.3975, "北京", "北京市东城区东长安街1号");
            super.onCreate();
        }
    }

    /** Puts the device at this position (GPS and network) and makes it a known address. */
    public static void place(double lat, double lng, String city, String street) {
        Places.add(lat, lng, city, street);
        ShadowLocationManager slm = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE));
        slm.setLocationEnabled(true);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location loc = new Location(provider);
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setAccuracy(35);
            loc.setTime(System.currentTimeMillis());
            slm.setProviderEnabled(provider, true);
            slm.setLastKnownLocation(provider, loc);
        }
    }

    /** Runs the main looper for about ms milliseconds of real and looper time, so background work lands. */
    public static void settle(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The phone's geocoder: the addresses that place() and add() made known. */
    @Implements(Geocoder.class)
    public static class Places {
        static final List<Address> list = new ArrayList<Address>();

        public static void add(double lat, double lng, String city, String street) {
            Address a = new Address(Locale.CHINA);
            a.setLatitude(lat);
            a.setLongitude(lng);
            a.setLocality(city);
            a.setThoroughfare(street);
            a.setAddressLine(0, street);
            list.add(a);
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> found = new ArrayList<Address>();
            for (Address a : list) {
                if (found.isEmpty() || dist(a, lat, lng) < dist(found.get(0), lat, lng)) {
                    found.clear();
                    found.add(a);
                }
            }
            return found;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
            List<Address> found = new ArrayList<Address>();
            for (Address a : list) {
                if (found.size() < max && name.contains(a.getThoroughfare())) found.add(a);
            }
            listener.onGeocode(found);
        }

        private static double dist(Address a, double lat, double lng) {
            return Math.abs(a.getLatitude() - lat) + Math.abs(a.getLongitude() - lng);
        }
    }
}
