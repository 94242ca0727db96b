package com.ixlerel.dev636428.app798604;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Audioplayer_1592850990_1048c87eb2_PlaylistManager manager;
    private SetRingtoneService ringtones;
    private Audioplayer_1592850990_1048c87eb2 player;

    @Before
    public void services() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        manager = Robolectric.buildService(Audioplayer_1592850990_1048c87eb2_PlaylistManager.class).create().get();
        ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioService.ACTION_START, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Hands each intent the screen sent to its service and runs what they post, until all is done. */
    private void run() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(manager.getClass().getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                ringtones.onHandleIntent(intent);
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private Audioplayer_1592850990_1048c87eb2 open() {
        player = Robolectric.buildActivity(Audioplayer_1592850990_1048c87eb2.class).setup().get();
        run();
        return player;
    }

    private View row(int index) {
        RecyclerView list = player.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    @Test
    public void openExpandsTheBundledListSavesItAndPlaysTrackZero() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ((RecyclerView) launcher.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        player = (Audioplayer_1592850990_1048c87eb2) Robolectric.buildActivity(Audioplayer_1592850990_1048c87eb2.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        run();
        assertEquals(PlaylistManagerStatus.SAVED, Audioplayer_1592850990_1048c87eb2_PlaylistManager.readStatus(player));
        assertEquals(4, ((RecyclerView) player.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone E", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Tone A", ((TextView) player.findViewById(R.id.track_title)).getText().toString());
    }
}
