/*
 * Reads every zone's code and name from ZoneDao into an array of Zone objects, through a lazily
 * created shared instance.
 */
package be.pellatix.red.mobile.android.ipaper.service;

import android.content.Context;
import android.database.Cursor;

import be.pellatix.red.mobile.android.ipaper.dto.Zone;
import be.pellatix.red.mobile.android.ipaper.provider.dao.ZoneDao;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;

public class ZoneService {

    private static ZoneService instance;
    public static synchronized ZoneService getInstance(Context context) {
        if (instance == null) {
            instance = new ZoneService(context);
        }
        return instance;
    }

    private final ZoneDao zoneDao;

    public ZoneService(Context context) {
        zoneDao = ZoneDao.getInstance(context);
    }

    /**
     * Returns an empty array, never null, when the DAO gives no cursor.
     */
    public Zone[] getZones() {
        Zone[] zones;
        String[] projection = new String[] {
                "zone_code",
                "zone_name" };

        Cursor cursor = zoneDao.getAllZones(projection);
        if (cursor != null) {
            try {
                // The array is sized from the row count, and each row is written at its own cursor
                // position, which runs from 0 to count minus one.
                zones = new Zone[cursor.getCount()];

                // Throws IllegalArgumentException if the projection did not return these columns;
                // the cursor is still closed by the finally block.
                final int columnIndexZoneCode = cursor.getColumnIndexOrThrow("zone_code");
                final int columnIndexZoneName = cursor.getColumnIndexOrThrow("zone_name");

                while (cursor.moveToNext()) {
                    String zoneCode = cursor.getString(columnIndexZoneCode);
                    String zoneName = cursor.getString(columnIndexZoneName);
                    zones[cursor.getPosition()] = new Zone(zoneCode, zoneName);
                }
            }
            finally {
                // Closes the cursor on success and on any exception thrown while reading.
                CursorUtil.closeQuietly(cursor);
            }
        } else {
            zones = new Zone[0];
        }
        return zones;
    }

}
