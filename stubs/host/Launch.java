/*
 * The start: under Robolectric, on a host (host.Host) that runs the backend stand-in and gives the
 * device a position, it posts a few goods, starts the launcher activity and prints what it shows
 * (texts on the console, a picture in target/launch.png). Run: mvn test -Dtest=Launch
 */
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratavik.hyr.ndriver.main.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;
import host.Host;


@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Host.App.class, shadows = {Host.Places.class, Host.Pictures.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launch {

    @Test
    public void launch() throws Exception {
        post("北京", "朝阳区建国路88号", 39.9080, 116.4600, "北京", "大兴区亦庄经济开发区", 39.7950, 116.5060, "601", "702");
        post("北京", "海淀区中关村大街1号", 39.9830, 116.3160, "北京", "通州区新华大街", 39.9020, 116.6560, "602", "704");
        post("上海", "浦东新区世纪大道100号", 31.2304, 121.4737, "杭州", "西湖区文三路", 30.2741, 120.1551, "601", "705");

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(8000);

        View content = activity.findViewById(android.R.id.content);
        System.out.println("---- " + activity.getClass().getSimpleName());
        printTexts(content);
        System.out.println("---- GPS frames received: " + Host.backend.getFrames());

        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        content.draw(canvas);
        File png = new File("target/launch.png");
        png.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("---- picture: " + png.getAbsolutePath());
    }

    private static void post(String from, String fromArea, double fromLat, double fromLng, String to, String toArea,
                             double toLat, double toLng, String type, String length) throws Exception {
        Backend.Goods g = new Backend.Goods(from, fromArea, fromLat, fromLng, to, toArea, toLat, toLng);
        g.phone = "13900000001";
        g.createuser_name = "王先生";
        g.orgname = "北京顺达物流";
        g.carriagetype = type;
        g.length = length;
        Host.backend.postGoods(g);
        Host.Places.add(fromLat, fromLng, from, fromArea);
        Host.Places.add(toLat, toLng, to, toArea);
    }

    private static void printTexts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            try {
                id = v.getResources().getResourceEntryName(v.getId()) + ": ";
            } catch (Exception e) {
                // no id, or one made at run time
            }
            System.out.println(id + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
