package com.pelvirex.mobile.app.scratch;

import com.pelvirex.mobile.app.db.DatabaseManager;
import com.pelvirex.mobile.app.db.PBXSQLiteHelper;
import com.pelvirex.mobile.app.utils.CallUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.util.HashMap;
import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HashMap<String, String> m = new HashMap<>();
        m.put("pelvirex_inbound_did", "123");
        for (int i = 0; i < 11; i++) {
            new CallUtil(RuntimeEnvironment.getApplication()).callNumber("447700900555", m);
            Cursor c = PBXSQLiteHelper.getInstance().getReadableDatabase().rawQuery("select * from FAVORITES_COUNT", null);
            while (c.moveToNext()) System.out.println("ROW " + c.getString(3) + " " + c.getString(5));
            System.out.println("FAVS " + DatabaseManager.getInstance().getAllFavoriteNumbers().size());
        }
    }
}
