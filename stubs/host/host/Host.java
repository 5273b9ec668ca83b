/*
 * Stands in for what the phone and its owner do around the app: before the app starts it starts the
 * backend stand-in (stubs/server) on 127.0.0.1 and points the app's settings at it (the API URL in
 * "hyr_driver", the GPS server through hyr.socket.ip / hyr.socket.port), grants the manifest's
 * permissions and gives the device a position; Places is the phone's geocoder, with the addresses
 * the host knows, Sms and Media its SMS store and media store, Pictures the pictures that the media
 * store hands out. Launch and the tests run the app with
 * @Config(application = Host.App.class, shadows = {Host.Places.class, Host.Pictures.class}).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.bratavik.hyr.ndriver.R;
import com.bratavik.hyr.ndriver.base.HyrApplication;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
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
                Robolectric.setupContentProvider(Sms.class, "sms");
                Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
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

    /** A store of the phone's: one table of the given columns; a uri that ends in a number is that row. */
    public abstract static class Store extends ContentProvider {
        private final String columns;
        private SQLiteDatabase db;

        Store(String columns) {
            this.columns = columns;
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table t (_id integer primary key, " + columns + ")");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String id = uri.getLastPathSegment();
            if (id != null && id.matches("\\d+")) selection = "_id = " + id;
            return db.query("t", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = db.insert("t", null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing and returns 0, so rows such as read SMS stay. On a phone, the SMS
            // provider removes them.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Changes nothing and returns 0, unlike the phone's SMS and media providers.
            return 0;
        }
    }

    /** The phone's SMS store (content://sms); the backend's captcha SMS arrive in its inbox. */
    public static class Sms extends Store {
        public Sms() {
            super("type int, address text, body text, date int, thread_id int, read int default 0, protocol int");
        }
    }

    /**
     * The phone's media store: pictures by their file (the DATA column), read through their uri; a
     * file handed to the camera keeps its path, as a camera intent of an app that targets SDK 22 needs it.
     */
    public static class Media extends Store {
        public Media() {
            super(MediaStore.Images.Media.DATA + " text");
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            Cursor c = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            try {
                if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
                return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
            } finally {
                c.close();
            }
        }
    }

    /** The media store's pictures as the phone hands them out: decoded from their file through the store. */
    @Implements(MediaStore.Images.Media.class)
    public static class Pictures {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            InputStream in = resolver.openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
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
            // Always true here. On a device it is false when no geocoder service is installed.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            List<Address> found = new ArrayList<Address>();
            for (Address a : list) {
                // Ignores max and any distance: gives only the one nearest known address, or an
                // empty list when none is known. Android's Geocoder can give up to max results.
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
                // Matches by the street being part of the name, not by a geocoding service.
                if (found.size() < max && name.contains(a.getThoroughfare())) found.add(a);
            }
            listener.onGeocode(found);
        }

        private static double dist(Address a, double lat, double lng) {
            return Math.abs(a.getLatitude() - lat) + Math.abs(a.getLongitude() - lng);
        }
    }
}
