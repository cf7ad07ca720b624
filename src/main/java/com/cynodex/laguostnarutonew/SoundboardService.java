package com.cynodex.laguostnarutonew;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	private static final String ACTION_PREFIX = "com.cynodex.laguostnarutonew.soundboard.action."; //$NON-NLS$
	
	/**
	 * Called from onStartCommand.
	 * @param intent The intent as passed to onStartCommand.
	 */	
	@Override
	final void startPlayback(Intent intent) {
		// A play request during playback restarts the current sound from the beginning. The seek
		// only happens when the player reports SEEK_TO support; the request is then handed on as
		// usual.
		if(this.playbackState == PlaybackState.Playing)
		{
			//If we are already playing, seek back to the start.
			if(this.player != null && this.player.supports(PlaybackControl.Feature.SEEK_TO))
			{
				this.player.seekTo(0);
			}
		}
		super.startPlayback(intent);
	}

	@Override
	protected final void onTrackChanged(String title, long trackId) {
		//We don't update title or track info in this case.
	}	

	@Override
	final int getStreamType() {
		return 1;
	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	@Override
	protected final void onTitleChanged(String title) {
		//Nothing to do here.		
	}

	@Override
	protected final void onPlaybackReset() {
		//We don't do anything at the moment.		
	}

	@Override
	protected final void onPlaybackPaused() {
		//We don't do anything at the moment.		
	}

	@Override
	protected final void onPlaybackStopped() {
		//We don't do anything at the moment.		
	}

	@Override
	protected final void onPlaybackCompleted() {
		//We don't do anything at the moment.		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		this.setPlaybackState(PlaybackState.Playing);
		
		// The text has the form "<track title> (<localized playing text>)".
		String text = this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")";
		
		this.setNotificationText(text);
		this.updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognized action does nothing.
		if(intent != null)
		{
			String action = intent.getAction();
			// These action strings are the prefix plus a suffix. They must match what the
			// get...Action methods below return.
			if((ACTION_PREFIX + "PLAY").equals(action))
			{
				this.startPlayback(intent);
			}
			else if((ACTION_PREFIX + "PAUSE").equals(action))
			{
				this.pause(true);
			}
			else if((ACTION_PREFIX + "SKIP").equals(action))
			{
				this.skip();
			}
			else if((ACTION_PREFIX + "STOP").equals(action))
			{
				this.stop();
			}
			else if((ACTION_PREFIX + "REWIND").equals(action))
			{
				this.rewind();
			}
			else if((ACTION_PREFIX + "URL").equals(action))
			{
				this.playUrl(intent);
			}
			else if((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action))
			{
				this.pauseIfPlaying();
			}
			else if((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action))
			{
				this.playIfPaused(intent);
			}			
		}

		// If the system kills the service, it is not recreated until a new start command arrives.
		return START_NOT_STICKY;
	}

	@Override
	public final String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	@Override
	public final String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	@Override
	public final String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	@Override
	public final String getSkipAction() {
		return ACTION_PREFIX + "SKIP";
	}

	@Override
	public final String getRewindAction() {
		return ACTION_PREFIX + "REWIND";
	}

	@Override
	final void restoreState() {
		// Nothing happens when focus is already held or there is no helper. The state becomes
		// Focused only if the request succeeds.
		if (this.audioFocus == AudioService.AudioFocus.Focused)
			return;
	
		if (this.audioFocusHelper == null)
			return;

		if (this.audioFocusHelper.requestFocus(3))
			this.audioFocus = AudioService.AudioFocus.Focused;		
	}
}
