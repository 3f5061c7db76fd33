package mobi.zennotix.android.common.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Provides some methods to use with ContentProviders.
 */
public final class ContentProviderUtils
{
    private ContentProviderUtils()
    {
        // empty
    }

    /**
     * The bulk batch insertion gives us a fixed ammount every time.
     * But sometimes you want to insert a set and it is handy to use this method because it splits
     * the set automatically in its subparts.
     *
     * @param inContext           The context to provide there content resolver ^^
     * @param inBatchSize         The batch size :)
     * @param inUri               The URI to be used for the bulk insertion.
     * @param inContentValueslist The arraylist containing the content values.
     */
    public static void bulkBatchInsert(final Context inContext, final int inBatchSize, final Uri inUri, final ArrayList<ContentValues> inContentValueslist)
    {
        // Local copy because the final batch shrinks it. inBatchSize must be above zero, or the
        // index never advances.
        int batchSize = inBatchSize;

        int completeSize = inContentValueslist.size();
        ContentValues[] insertValues;

        for (int i = 0; i < completeSize; i += batchSize)
        {
            // Shrinks the last batch to what remains. For example, 250 values with batch size 100
            // insert 100, 100, then 50. An empty list inserts nothing.
            if ((completeSize - i) < batchSize)
            {
                batchSize = completeSize - i;
            }

            insertValues = new ContentValues[batchSize];
            inContentValueslist.subList(i, i + batchSize).toArray(insertValues);

            inContext.getContentResolver().bulkInsert(inUri, insertValues);
        }
    }
}
