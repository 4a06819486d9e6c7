/*
 * Plays game audio from the app's assets: one looping background track through a MediaPlayer and
 * short effects through a SoundPool. Effects load asynchronously, so playWav on a sample that is
 * still loading puts it in samplesToPlay, and onLoadComplete plays it once it is ready. playMod
 * likewise only sets modPlaying while the track is unprepared, and onPrepared starts it when it
 * fires. Volumes arrive as percentages and are stored as floats from 0 to 1.
 */
package com.fenvalia.engine;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.SparseBooleanArray;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CPSound implements MediaPlayer.OnPreparedListener, SoundPool.OnLoadCompleteListener {
	private AssetManager assetManager;
	private MediaPlayer modPlayer;
	private SoundPool soundPool;
	/**
	 * Keyed by SoundPool sample id: false once a load is requested, true after onLoadComplete, and
	 * no entry for ids never loaded.
	 */
	private SparseBooleanArray sampleMap;
	private float wavVolume;
	/**
	 * A set, so repeated playWav calls during loading still play the sample once.
	 */
	private Set<Integer> samplesToPlay;
	private List<Integer> samplesPlaying;
	private float modVolume;
	private boolean modPrepared;
	private boolean modPlaying;

	public CPSound(AssetManager assetManager) {
		this.modPlaying = false;
		this.modPrepared = false;
		this.sampleMap = new SparseBooleanArray();
		this.samplesToPlay = new HashSet<Integer>();
		this.samplesPlaying = new LinkedList<Integer>();
		this.assetManager = assetManager;
		
		// Allows up to 16 simultaneous streams on the music audio stream.
		this.soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		this.soundPool.setOnLoadCompleteListener(this);
		this.modPlayer = new MediaPlayer();
		
		this.wavVolume = 0.99f;
		this.modVolume = 0.99f;
	}

	public boolean freeMod() {
		modPlayer.release();
		return true;
	}

	public boolean freeWav(int sampleId) {		
		return soundPool.unload(sampleId);
	}
	/**
	 * Releases the current player and prepares a new one for the asset; modPrepared is reset so
	 * playMod waits for onPrepared. Returns false on IOException, which leaves a fresh, unprepared
	 * player.
	 */
	public boolean loadMod(String filename) {
		boolean loaded = true;
		
		try {
			AssetFileDescriptor afd = assetManager.openFd(filename);
			modPlayer.release();
			this.modPlayer = new MediaPlayer();
			modPrepared = false;
			modPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			modPlayer.setOnPreparedListener(this);
			modPlayer.prepare();
			modPlayer.setLooping(true);
		} catch (IOException io) {
			loaded = false;
			Log.d("engine sound", io.getMessage());
		}
	
		return loaded;
	}
	/**
	 * Maps a .caf name to .wav and falls back to .ogg if that fails, so "hit.caf" tries "hit.wav"
	 * and then "hit.ogg". Returns -1 when both fail; otherwise the id is recorded as not yet
	 * loaded.
	 */
	public int loadWav(String filename) {
		int soundId = -1;
		
		try {
			filename = filename.replaceAll("caf$", "wav");
			AssetFileDescriptor afd = assetManager.openFd(filename);
			soundId = soundPool.load(afd, 1);
			afd.close();
		} catch (Exception fnf) {
			// Fall back to an .ogg file of the same name
			try {
				filename = filename.replaceAll("wav$", "ogg");
				AssetFileDescriptor afd = assetManager.openFd(filename);
				soundId = soundPool.load(afd, 1);
				afd.close();
			} catch (IOException io) {
				Log.d("engine sound", fnf.getMessage());
				return soundId;
			}
		}

		this.sampleMap.put(soundId, false);
		return soundId;
	}
	public void modVolume(int volPercentage) {
		// A percentage becomes a fraction, so 50 gives 0.5, applied to both channels.
		this.modVolume = (float) (volPercentage / 100.00);
		modPlayer.setVolume(modVolume, modVolume);
	}
	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// remove is true only when the sample was waiting, so a pending playWav plays exactly
		// once.
		if (samplesToPlay.remove(sampleId)) {
			soundPool.play(sampleId, wavVolume, wavVolume, 1, 0, 1.0f);
		}
		sampleMap.put(sampleId, true);
	}
	
	public void onPrepared(MediaPlayer mp) {
		modPrepared = true;

		if (modPlaying) {
			mp.start();
			modPlaying = true;
		}
	}
	public boolean playMod() {
		boolean playing = true;
		
		if (!modPrepared) {
			modPlaying = true;
		} else {
			try {
				modPlayer.start();
				modPlaying = true;
			} catch (IllegalStateException ise) {
				playing = false;
			}
		}
		return playing;
	}
	public boolean playWav(int sampleId) {
		// There are three states: null for an id never loaded, false while loading, and true when
		// ready.
		Boolean loaded = sampleMap.indexOfKey(sampleId) < 0 ? null : sampleMap.get(sampleId);
		boolean playing = false;
		
		if (loaded != null) {
			
			if (!loaded) {
				// Not loaded yet: play it once loading completes
				samplesToPlay.add(sampleId);
				playing = true;
			} else {
				int streamId = soundPool.play(sampleId, wavVolume, wavVolume, 1, 0, 1.0f);
				
				// SoundPool.play returns 0 when it could not start a stream.
				if (streamId != 0) { 
					playing = true;
				}
			}
		}
		return playing;
	}
	public boolean stopMod() {
		boolean stopped = false;
		
		try {
			if (modPlaying) {
				// pause rather than stop keeps the player prepared, so a later playMod can resume
				// with start.
				modPlayer.pause();
				modPlaying = false;
			}
			stopped = true;
		} catch (IllegalStateException ise) {
			
		}
		
		return stopped;
	}
	public void wavVolume(int volPercentage) {
		this.wavVolume = (float) (volPercentage / 100.0);
		
		// 100 percent maps to 0.99, matching the initial value; other values pass through, so 40
		// gives 0.4.
		if (wavVolume == 1.0) {
			wavVolume = 0.99f;
		}
	}
}
