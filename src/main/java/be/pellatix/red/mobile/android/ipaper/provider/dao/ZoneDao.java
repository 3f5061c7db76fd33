/*
 * Reads zone rows through a ContentResolver, on a URI built once from the publication code. The
 * URI is fixed when the lazily created shared instance is built, so later contexts passed to
 * getInstance do not change it. Zones are listed in zone_sort_nr order, and a single name can be
 * looked up by code.
 */
package be.pellatix.red.mobile.android.ipaper.provider.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import be.pellatix.red.mobile.android.ipaper.provider.DB;
import be.pellatix.red.mobile.android.ipaper.util.CursorUtil;

public final class ZoneDao {

    private static ZoneDao instance = null;

    public static synchronized ZoneDao getInstance(final Context context) {
        if (instance == null) {
            instance = new ZoneDao(context);
        }

        return instance;
    }

    private final ContentResolver contentResolver;
    private final Uri zoneUri;

    public Cursor getAllZones(final String[] columns) {
        return contentResolver.query(zoneUri, columns, null, null, "zone_sort_nr");
    }

    /**
     * Returns null when the query gives no cursor or no row. If several rows share the code, the
     * first one wins. A missing zone_name column throws IllegalArgumentException, and the finally
     * block still closes the cursor.
     */
    public String getZoneNameFromZoneCode(final String zoneCode) {
        String zoneName = null;
        final String[] columns = {"zone_name"};
        final String[] selectionArgs = {zoneCode};

        final Cursor zone = contentResolver.query(zoneUri, columns, "zone_code=?",
                selectionArgs, null);
        if (zone != null) {
            try {
                final int zoneNameIdx = zone.getColumnIndexOrThrow("zone_name");

                if (zone.moveToNext()) {
                    zoneName = zone.getString(zoneNameIdx);
                }
            } finally {
                CursorUtil.closeQuietly(zone);
            }
        }

        return zoneName;
    }

    private ZoneDao(final Context context) {
        contentResolver = context.getContentResolver();

        final String publicationUriPart = DB.getUriForPubCode(context);
        zoneUri = DB.ZONE.getContentUri(publicationUriPart);
    }

}
