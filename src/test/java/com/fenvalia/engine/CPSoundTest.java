/*
 * Tests CPSound from a started CPActivity under Robolectric's media shadows. The music tests cover
 * loading, playback that waits for preparation, looping, volume, pause and reload. The effect
 * tests cover loading and sounds that only play once their load completes.
 */
package com.fenvalia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CPSoundTest {
	private CPSound sound;

	@Before
	public void setUp() {
		sound = Robolectric.buildActivity(CPActivity.class).setup().get().sound;
	}

	@Test
	public void musicLoopsPlaysOncePreparedAndStops() {
		// Every data source gets default media info, so the shadow player can prepare any music
		// asset that opens.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		assertFalse(sound.loadMod("missing.ogg"));
		assertTrue(sound.loadMod("music.ogg"));
		MediaPlayer player = ReflectionHelpers.getField(sound, "modPlayer");
		// playMod reports true at once, but the player only starts after the main looper has run.
		assertTrue(sound.playMod());
		assertFalse(player.isPlaying());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// Volume is a percentage: 50 gives 0.5 on the player's left channel.
		sound.modVolume(50);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.001f);
		assertTrue(sound.stopMod());
		// stopMod pauses rather than stops, so the next playMod resumes the same player.
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
		assertTrue(sound.playMod());
		assertTrue(player.isPlaying());
		// Loading music again ends the previous player, leaving it in state END.
		assertTrue(sound.loadMod("music.ogg"));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void effectsLoadWavOrOggAndPlayOnceLoaded() {
		// A missing effect gives id -1, and playing -1 reports false.
		assertEquals(-1, sound.loadWav("missing.caf"));
		assertFalse(sound.playWav(-1));
		int wav = sound.loadWav("x.caf");
		assertNotEquals(-1, wav);
		assertNotEquals(-1, sound.loadWav("y.caf"));
		// playWav reports true before the load has finished, but the pool records no playback yet.
		assertTrue(sound.playWav(wav));
		SoundPool pool = ReflectionHelpers.getField(sound, "soundPool");
		List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
		assertTrue(played.isEmpty());
		// A load completing with status 0 starts the waiting play, so the first playback uses this
		// id.
		sound.onLoadComplete(pool, wav, 0);
		assertEquals(wav, played.get(0).soundId);
		sound.wavVolume(100);
		// Once a sound is loaded, playWav plays at once, which makes two playbacks.
		assertTrue(sound.playWav(wav));
		assertEquals(2, played.size());
	}
}
