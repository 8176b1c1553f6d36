package com.fennoza.android.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FennozaProviderTest {

    @Test
    public void currentActionsListInsertedAction() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("action_title", "Buy milk");
        Uri uri = resolver.insert(FennozaContract.Actions.CONTENT_URI, values);
        Cursor c = resolver.query(FennozaContract.Actions.buildCurrentActionsUri(), new String[]{"action_title"}, null, null, null);
        assertEquals(1, c.getCount());
    }
}
