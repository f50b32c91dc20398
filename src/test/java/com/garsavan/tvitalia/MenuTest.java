package com.garsavan.tvitalia;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class MenuTest extends AppTest {

    @Test
    public void openShowsChannelList() {
        String[] names = new chUkraina().names();
        assertEquals(names.length, activity.listView.getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) row(i).findViewById(R.id.itemName)).getText().toString());
        }
    }
}
