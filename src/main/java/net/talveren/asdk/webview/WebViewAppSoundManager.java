/*
 * Wraps one MediaPlayer per sound, together with stored volumes, fade durations and a loop count.
 * soundPlay() applies the stored volume and loop mode. The completion listener counts plays and
 * either restarts the sound or releases it. The fades block the caller while they step the volume.
 */
package net.talveren.asdk.webview;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays one raw sound resource with MediaPlayer (BGM or SE): volume, fade in / fade out, loop count, pause and
 * resume. The fades run on the calling thread (the activity's sound threads) and return when done.
 * Once the sound has played its loops or was stopped, getMediaPlayer() is null.
 */
class WebViewAppSoundManager {
	private static final int FADE_STEP_MILLIS = 50;

	/**
	 * Null both when create() failed and after release; every method checks it before touching the
	 * player, so those calls only store values.
	 */
	private MediaPlayer mMediaPlayer;
	private final String mFileName;
	private float mLeftVolume = 1.0f;
	private float mRightVolume = 1.0f;
	private float mTargetLeftVolume = 1.0f;
	private float mTargetRightVolume = 1.0f;
	private float mFadeInDuration = 0.0f;
	private float mFadeOutDuration = 0.0f;
	// -1: loop until stopped, n: play n times
	private int mLoopCount = -1;
	private int mPlayedCount = 0;
	private boolean mPaused = false;

	WebViewAppSoundManager(Context context, int rawResId, String fileName) {
		mFileName = fileName;
		mMediaPlayer = MediaPlayer.create(context, rawResId);
		if (mMediaPlayer != null) {
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mPlayedCount++;
					// Reached only for a finite loop count, since a looping player does not report
					// completion. With a count of 3, completions 1 and 2 restart from 0 and the
					// third releases the player; a count of 0 or 1 releases after the first play.
					if (mPlayedCount < mLoopCount && mMediaPlayer != null) {
						mMediaPlayer.seekTo(0);
						mMediaPlayer.start();
					} else {
						release();
					}
				}
			});
		}
	}

	MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	String getCurrentPlayingFileName() {
		return mFileName;
	}

	void soundSetVolume(float left, float right) {
		mLeftVolume = left;
		mRightVolume = right;
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(left, right);
		}
	}

	// the volume the next fade-in reaches
	void soundSetFadeInTargetVolume(float left, float right) {
		mTargetLeftVolume = left;
		mTargetRightVolume = right;
	}

	float getCurrentLeftVolume() {
		return mLeftVolume;
	}

	float getCurrentRightVolume() {
		return mRightVolume;
	}

	// seconds
	void setFadeInDuration(float duration) {
		mFadeInDuration = duration;
	}

	// seconds
	void setFadeOutDuration(float duration) {
		mFadeOutDuration = duration;
	}

	void setLoopCount(int count) {
		mLoopCount = count;
	}

	// Plays from the start at the current volume, which later fade-ins return to until another target is set
	void soundPlay() {
		if (mMediaPlayer != null) {
			mTargetLeftVolume = mLeftVolume;
			mTargetRightVolume = mRightVolume;
			mPlayedCount = 0;
			mPaused = false;
			mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
			// -1 hands looping to MediaPlayer; any other count plays once and relies on the
			// completion listener to restart it.
			mMediaPlayer.setLooping(mLoopCount == -1);
			mMediaPlayer.start();
		}
	}

	void soundStop() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			// After stop the player is released, so this instance cannot play the sound again.
			release();
		}
	}

	void soundPause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			// The flag is set only when the sound was actually playing, so resume() does not start
			// a sound that was never played.
			mPaused = true;
		}
	}

	void soundResume() {
		if (mMediaPlayer != null && mPaused) {
			mMediaPlayer.start();
			mPaused = false;
		}
	}

	void soundFadeIn() {
		fade(mTargetLeftVolume, mTargetRightVolume, mFadeInDuration);
	}

	void soundFadeOut() {
		fade(0.0f, 0.0f, mFadeOutDuration);
	}

	// Moves the volume to (left, right) in steps over duration seconds
	private void fade(float left, float right, float duration) {
		// Steps of 50 ms: 0.5 s gives 10 steps, so a fade-out from 1.0 sets 0.9, 0.8 and so on
		// down to 0.1, with a sleep after each, and then 0.0 below. Durations under 0.05 s give 0
		// steps and jump straight to the end volume.
		int steps = (int) (duration * 1000 / FADE_STEP_MILLIS);
		float startLeft = mLeftVolume;
		float startRight = mRightVolume;
		// Stops early if the player is released mid-fade; the final call then only updates the
		// stored volume.
		for (int i = 1; i < steps && mMediaPlayer != null; i++) {
			soundSetVolume(startLeft + (left - startLeft) * i / steps,
					startRight + (right - startRight) * i / steps);
			try {
				Thread.sleep(FADE_STEP_MILLIS);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the sound thread, and the volume still lands on
				// the end value.
				Thread.currentThread().interrupt();
				break;
			}
		}
		soundSetVolume(left, right);
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
