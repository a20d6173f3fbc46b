/*
 * Robolectric tests of the Home tab and its links, each starting from fresh(). They check the
 * stored city defaults and the device report that the server state records, the weather title and
 * icon, and the coupon countdown. They also check the carousel built from the server's focus
 * items, the entry buttons' intents, the city picked under Tools, and that Home's timers stop
 * driving its views once another tab is shown. Other tests reach fresh() and tab() because both
 * are package-visible. Several checks poll with await while advancing the main looper, since views
 * fill in and tick only as posted work runs.
 */
package com.fennorio.android;

import static com.fennorio.android.AppRun.await;
import static com.fennorio.android.AppRun.next;
import static com.fennorio.android.AppRun.open;
import static com.fennorio.android.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennorio.android.ui.ActivitiesActivity;
import com.fennorio.android.ui.ActivityDetailActivity;
import com.fennorio.android.ui.CitySelectActivity;
import com.fennorio.android.ui.CouponProductDetailActivity;
import com.fennorio.android.ui.FeatureServiceActivity;
import com.fennorio.android.ui.MainActivity;
import com.fennorio.android.ui.PartnersActivity;
import com.fennorio.android.ui.SpecialProductDetailActivity;
import com.fennorio.android.ui.StoreActivity;
import com.fennorio.android.ui.TakeCouponDetailActivity;
import com.fennorio.android.ui.TakeCouponListActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The Home tab: first-start defaults and device report, weather, coupon countdown, carousel, entries, city. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        fresh();
    }

    /** The server reset and a fresh process, without the update check's dialog. */
    static void fresh() throws Exception {
        AppRun.server();
        AppRun.setStatic(MainActivity.class, "counter", 2);
    }

    /** Taps a tab of the main screen (the parent of its icon holds the layout's onClick). */
    static void tab(Activity main, int icon) {
        ((View) main.findViewById(icon).getParent()).performClick();
        // Idling the main looper runs what the tab switch posted, so the new tab's views are in
        // place before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass would throw NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.fennorio.android", Context.MODE_PRIVATE);
    }

    private static void weather(final Activity main, final String shown) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(main, R.id.actionbar_title).equals(shown);
            }
        });
    }

    private static int icon(Activity main) {
        // Gives the resource id the action bar image's drawable was created from, to compare with
        // a weather drawable.
        return shadowOf(((ImageView) main.findViewById(R.id.action_bar_imageview)).getDrawable()).getCreatedFromResId();
    }

    private static JsonArray devices() throws Exception {
        // The server state holds the device reports under "devices".
        return AppRun.state().getAsJsonArray("devices");
    }

    @Test
    public void firstStartWritesWuhanAndTheServerRecordsTheDevice() throws Exception {
        MainActivity main = AppRun.main();
        SharedPreferences prefs = prefs(main);
        // The first start stores the city name, cid and cn; "" is only the fallback when a key is
        // absent.
        assertEquals("武汉", prefs.getString("city", ""));
        assertEquals("4eb2cf1d03640bdb09167520", prefs.getString("cid", ""));
        assertEquals("wuhan", prefs.getString("cn", ""));
        // The report reaches the server after start, so the state is polled until it holds one
        // record.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return devices().size() == 1;
            }
        });
        JsonObject device = devices().get(0).getAsJsonObject();
        assertEquals("com.mydiandian.fennorio", device.get("a").getAsString());
        assertEquals("android", device.get("os").getAsString());
        assertEquals("1.0", device.get("avs").getAsString());
        assertEquals("1", device.get("env").getAsString());
        // No one is logged in yet, so the uid goes as an empty string.
        assertEquals("", device.get("uid").getAsString());
    }

    /** The uid goes with the report only once logged in; the server keeps one record per device and app. */
    @Test
    public void theReportCarriesTheUidAfterLogin() throws Exception {
        AppRun.login();
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Both the single record and the UID must hold, so a second record added instead
                // of the first one updated would keep this from passing.
                return devices().size() == 1 && devices().get(0).getAsJsonObject().get("uid").getAsString().equals(AppRun.UID);
            }
        });
    }

    @Test
    public void homeShowsTheWeatherAndTheFirstCouponCountingDown() throws Exception {
        final MainActivity main = AppRun.main();
        weather(main, "多云26℃");
        assertEquals(R.drawable.weather_duoyun, icon(main));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll advances the looper by one second, so the countdown's posted ticks run
                // until the first coupon's time shows.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return text(main, R.id.time).startsWith("01 : 29 : ");
            }
        });
        // mUrl is read from the coupon image by reflection and must be the first coupon's image
        // for this city.
        assertEquals("http://api.carapp.example/img/coupon-wuhan.png", field(main.findViewById(R.id.coupon_image), "mUrl"));
        // the countdown runs on the wall clock: it shows less once a second has passed
        final String before = text(main, R.id.time);
        // Strings compare character by character, and with fixed-width zero-padded fields that
        // order follows time: "01 : 29 : 58" sorts below "01 : 29 : 59".
        await(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return text(main, R.id.time).compareTo(before) < 0;
            }
        });
    }

    /**
     * The carousel holds the city's focus items from the server, and a tap on each goes where its type says,
     * handing on the id that the server's item holds; "show" goes nowhere.
     */
    @Test
    public void theCarouselShowsTheServersFocusItemsAndEachTapGoesWhereItsTypeSays() throws Exception {
        MainActivity main = AppRun.main();
        final ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter appears only after the focus items load.
                return pager.getAdapter() != null;
            }
        });
        // For each type: the screen it starts, the extra that carries the id, and the key in "d"
        // that holds that id; "show" and "link" are checked apart.
        Map<String, String[]> goes = new HashMap<String, String[]>();
        goes.put("goods", new String[] {SpecialProductDetailActivity.class.getName(), "PRODUCT_ID", "gid"});
        goes.put("goods_jf", new String[] {CouponProductDetailActivity.class.getName(), "PRODUCT_ID", "gid"});
        goes.put("active", new String[] {ActivityDetailActivity.class.getName(), "ACTIVITY_ID", "aid"});
        goes.put("coupon", new String[] {TakeCouponDetailActivity.class.getName(), "id", "aid"});
        int page = 0;
        // Walks the server's focus items in order and skips other cities; page counts only the
        // kept items, so this city's n-th item must be page n.
        for (JsonElement e : AppRun.state().getAsJsonArray("focus")) {
            JsonObject focus = e.getAsJsonObject();
            if (!focus.get("city").getAsString().equals("4eb2cf1d03640bdb09167520")) {
                continue;
            }
            ((View) pager.getAdapter().instantiateItem(new FrameLayout(main), page++)).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            String type = focus.get("a").getAsString();
            JsonObject d = focus.getAsJsonObject("d");
            if (type.equals("show")) {
                assertNull(started);
            } else if (type.equals("link")) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                // A link item opens its d.link with ACTION_VIEW.
                assertEquals(d.get("link").getAsString(), started.getDataString());
            } else {
                assertEquals(goes.get(type)[0], started.getComponent().getClassName());
                assertEquals(d.get(goes.get(type)[2]).getAsString(), started.getStringExtra(goes.get(type)[1]));
            }
        }
        // Exactly six items belong to this city, and the pager holds no others.
        assertEquals(6, page);
        assertEquals(page, pager.getAdapter().getCount());
    }

    @Test
    public void theEntryButtonsOpenTheirScreens() throws Exception {
        MainActivity main = AppRun.main();
        // The two arrays are parallel: button i must start screens[i].
        int[] buttons = {R.id.grab_coupon_entry, R.id.activity_entry_point, R.id.coupon_store_entry_point,
                R.id.special_store_entry_point};
        Class<?>[] screens = {TakeCouponListActivity.class, ActivitiesActivity.class, StoreActivity.class,
                FeatureServiceActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
        }
        int[] shops = {R.id.wash_entry, R.id.decorate_entry, R.id.maintain_entry, R.id.fix_entry};
        int[] titles = {R.string.wash, R.string.decorate, R.string.maintain, R.string.fix};
        // Each shop entry starts PartnersActivity with its title string and a type equal to its
        // index, 0 to 3, in the order wash, decorate, maintain, fix.
        for (int type = 0; type < shops.length; type++) {
            main.findViewById(shops[type]).performClick();
            Intent intent = next(main);
            assertEquals(PartnersActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(titles[type], intent.getIntExtra("title", 0));
            assertEquals(type, intent.getIntExtra("type", -1));
        }
    }

    /** From Tools: the server's cities listed, a tap stores the city, and Home then shows its weather. */
    @Test
    public void aCityPickedInCitySelectIsTheOneHomeShows() throws Exception {
        MainActivity main = AppRun.main();
        tab(main, R.id.tool_tab_icon);
        main.findViewById(R.id.tool_city).performClick();
        final CitySelectActivity select = open(next(main));
        final ListView list = (ListView) select.findViewById(R.id.cities_list);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first text of each row's view, built straight from the adapter, is the city
            // name.
            names.add(AppRun.texts(list.getAdapter().getView(i, null, list)).get(0));
        }
        assertEquals(Arrays.asList("武汉", "长沙", "郑州"), names);
        // Position 1, the second city, is picked; the stored keys and the selected label change at
        // once.
        list.performItemClick(null, 1, 0);
        SharedPreferences prefs = prefs(select);
        assertEquals("长沙", prefs.getString("city", ""));
        assertEquals("4eb2cf1d03640bdb09167531", prefs.getString("cid", ""));
        assertEquals("changsha", prefs.getString("cn", ""));
        assertEquals("长沙", text(select, R.id.selected_city));
        select.onBackPressed();
        // A main screen started afterwards still reads the picked city; switching the old main
        // screen back to Home then loads that city's weather and icon.
        assertEquals("长沙", prefs(AppRun.main()).getString("city", "")); // a later start keeps it
        tab(main, R.id.home_tab_icon);
        weather(main, "小雨22℃");
        assertEquals(R.drawable.weather_xiaoyu, icon(main));
    }

    /** Once Home is left for another tab, its old countdown and carousel stop driving the old views. */
    @Test
    public void leavingHomeStopsTheCountdownAndTheCarousel() throws Exception {
        final MainActivity main = AppRun.main();
        final TextView time = (TextView) main.findViewById(R.id.time);
        final ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager);
        await(new Callable<Boolean>() {
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // Waits until the countdown runs and the carousel has moved by itself, so both are
                // known to be live before Home is left.
                return time.getText().toString().startsWith("01 : ") && pager.getCurrentItem() > 0;
            }
        });
        tab(main, R.id.tool_tab_icon);
        String shown = time.getText().toString();
        int page = pager.getCurrentItem();
        // Each round sleeps 1.1 real seconds, letting the wall-clock countdown change, and idles
        // six seconds of looper time to run pending ticks and carousel moves; neither view may
        // change.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        assertEquals(shown, time.getText().toString());
        assertEquals(page, pager.getCurrentItem());
    }
}
