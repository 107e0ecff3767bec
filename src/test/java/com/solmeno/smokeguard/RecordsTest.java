/*
 * Tests three pieces under Robolectric. The DatebaseUitls record table is taken through insert,
 * lookup by MAC and by SSID, update and delete. A version 1 database file, written before the
 * helper opens it, must keep its rows through the schema upgrade. MyPagerAdapter must attach and
 * detach page views as a ViewPager moves. The two database tests reach the same database through
 * the Application.
 */
package com.solmeno.smokeguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.solmeno.smokeguard.Datebase.DatebaseUitls;
import com.solmeno.smokeguard.adapter.MyPagerAdapter;
import com.solmeno.smokeguard.bean.WifiBeen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The device records database and its upgrade; the pager adapter. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordsAreStoredFoundUpdatedAndDeleted() {
        DatebaseUitls db = new DatebaseUitls(app);
        // ECS-2 is inserted twice, so the table holds three rows: duplicate SSIDs are accepted,
        // and deleteBySsid later removes both copies in one call.
        for (String ssid : new String[]{"ECS-1", "ECS-2", "ECS-2"}) {
            WifiBeen been = TestSupport.record(ssid, "r-" + ssid, "p-" + ssid);
            been.setDev_mac("MAC-" + ssid);
            db.insertWifiBeen(been);
        }
        assertEquals(3, db.getAllWifi().size());
        WifiBeen one = db.getWifiBeenListByDevMac("MAC-ECS-1").get(0);
        assertEquals("p-ECS-1", one.getPassword());
        // The update is made on the object read back from the table, not on a fresh WifiBeen. The
        // next two checks show that the change reaches ECS-1 only, and that an MQTT url never set
        // reads back as null.
        one.setMQTT_url("127.0.0.1");
        db.updateWifiBeen(one);
        assertEquals("127.0.0.1", db.getWifiBeenListBySsid("ECS-1").get(0).getMQTT_url());
        assertNull(db.getWifiBeenListBySsid("ECS-2").get(0).getMQTT_url());
        db.deleteBySsid("ECS-2");
        assertEquals(Arrays.asList("ECS-1"), Arrays.asList(db.getAllWifi().stream().map(WifiBeen::getSsid).toArray()));
    }

    @Test
    public void version1DatabaseKeepsItsRowsOnUpgrade() {
        // The file is written under the name the helper opens and before DatebaseUitls is
        // constructed. The helper then finds an existing version 1 database instead of creating a
        // new one.
        File file = app.getDatabasePath("IOT_base.db");
        // In a fresh app sandbox the databases directory may not exist yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The version 1 table has only id, ssid, remarks and password. The upgrade must add the
        // newer columns and leave them null, which is why dev_mac reads "null" at the end.
        old.execSQL("create table WifiBeen (id integer primary key autoincrement, ssid text, remarks text, password text)");
        // An explicit id of 7 shows that the upgrade keeps the old ids rather than renumbering the
        // rows.
        old.execSQL("insert into WifiBeen (id, ssid, remarks, password) values (7, 'ECS-7', '门口', 'p7')");
        old.setVersion(1);
        old.close();
        List<WifiBeen> rows = new DatebaseUitls(app).getAllWifi();
        assertEquals(1, rows.size());
        assertEquals(7, rows.get(0).getId());
        assertEquals("ECS-7/门口/p7/null", rows.get(0).getSsid() + "/" + rows.get(0).getRemarks() + "/"
                + rows.get(0).getPassword() + "/" + rows.get(0).getDev_mac());
    }

    @Test
    public void pagerShowsAddsAndRemovesItsPages() {
        // setup() takes the activity through create, start and resume, so the pager set as content
        // is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<View> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TextView page = new TextView(activity);
            page.setText("page" + i);
            pages.add(page);
        }
        ViewPager pager = new ViewPager(activity);
        activity.setContentView(pager);
        pager.setAdapter(new MyPagerAdapter(pages));
        ShadowLooper.idleMainLooper();
        assertSame(pager, pages.get(0).getParent());
        // ViewPager keeps one page on each side by default. At item 2 only pages 1 and 2 stay, so
        // the adapter must remove page 0 in destroyItem, leaving it without a parent.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertNull(pages.get(0).getParent());
        assertTrue(pages.get(2).getParent() == pager);
    }
}
