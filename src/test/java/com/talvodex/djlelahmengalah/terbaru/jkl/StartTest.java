/*
 * Launches each screen and checks its action bar title and that the player controls and play
 * button exist. Then it checks the track list: Audio503109 has its three rows at once, while
 * Audio503111 fills only after its feed loads, so that test waits until the adapter exists and
 * holds three rows.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each launcher screen opens with its title, its player controls and its track list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void audio503109OpensWithItsBundledTracks() {
        Activity activity = Host.launch(Audio503109.class).get();
        assertOpened(activity, R.string.Audio503109_activity_title);
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void audio503111OpensWithItsExpandedFeed() {
        Activity activity = Host.launch(Audio503111.class).get();
        assertOpened(activity, R.string.Audio503111_activity_title);
        // The feed's two episodes and the live stream.
        Host.runUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 3);
    }

    private static void assertOpened(Activity activity, int title) {
        assertEquals(activity.getString(title),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        assertNotNull(activity.findViewById(R.id.music_controls));
        assertNotNull(activity.findViewById(R.id.play));
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler);
    }
}
