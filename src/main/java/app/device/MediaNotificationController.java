/*
 * Keeps a media-style notification in step with the media session of a MediaPlayerService, and
 * turns taps on its buttons back into transport controls. The constructor links to the session,
 * creates the notification channel and builds one broadcast PendingIntent for each button action.
 * The controller callback rebuilds the notification and posts it again under one fixed id when
 * playback state or metadata changes. onReceive forwards the button broadcasts to the session's
 * transport controls. The started flag gates callback registration and foreground handling;
 * stopNotification clears it, unregisters the callback and receiver, and stops the foreground
 * state.
 */
package app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Misc.MediaPlayerService;

import app.logging.LogHandler;
import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import resources.ResourceColors;

public final class MediaNotificationController extends BroadcastReceiver
{
	private static final String TAG = "MediaNM";
	private static final int OVER_RIDE = 412; // unique notification ID that never changes
	public boolean started = false;
	public final MediaPlayerService service;
	public NotificationManager notificationManager;
	public PendingIntent prevIntent, nextIntent, pauseIntent, playIntent;
	public MediaControllerCompat controller;
	public MediaControllerCompat.TransportControls transportControls;
	public MediaSessionCompat.Token sessionToken;
	public PlaybackStateCompat playbackState;
	public MediaMetadataCompat metadata;
	/**
	 * Attached to the current controller by updateSession, and only while started is true.
	 */
	public final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback()
	{
		@Override
		public final void onPlaybackStateChanged(PlaybackStateCompat state)
		{
			// The state is stored even when null, and createNotification returns null until both a
			// state and metadata are present.
			playbackState = state;

			if (state != null)
			{
				// A stopped state or no state ends the notification instead of posting it again.
				if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE)
				{
					// stop, hide and perform cleanup
					stopNotification();
					return;
				}
			}

			Notification notification = createNotification();

			if (notification != null)
			{
				try
				{
					notificationManager.notify(OVER_RIDE, notification);
				}
				catch (IllegalStateException x) // sanity check
				{
					LogHandler.logWarning(TAG, "onPlaybackStateChanged Illegal state exception!");
				}
				catch (Exception ignored)
				{
				}
			}
		}

		@Override
		public final void onMetadataChanged(MediaMetadataCompat metaData)
		{
			// Stored before the rebuild so the posted notification shows the new title, subtitle
			// and art. Null metadata makes createNotification return null, and nothing is posted.
			metadata = metaData;

			Notification notification = createNotification();

			if (notification != null)
			{
				notificationManager.notify(OVER_RIDE, notification);
			}
		}

		@Override
		public final void onSessionDestroyed()
		{
			// The old session is gone, so the controller is rebuilt from the service's current
			// token.
			updateSession();
		}
	};

	public MediaNotificationController(MediaPlayerService service)
	{
		this.service = service;

		// Runs before notificationManager is set. started is still false here, so no callback is
		// registered that could reach the null manager.
		updateSession();

		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// From API 26 notifications need a channel. Its id must match the one the builder uses
			// in createNotification, and low importance keeps the updates silent.
			NotificationChannel channel = new NotificationChannel("media_player", "Media player controls", NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Media player now playing information");
			notificationManager.createNotificationChannel(channel);
		}

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code and
		// intent. FLAG_IMMUTABLE is added only from API 23, the level it needs.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		String packageName = service.getPackageName();

		// All of these use request code 100, but their different actions keep them separate
		// PendingIntents. setPackage limits delivery to this app, and onReceive matches these same
		// action strings.
		pauseIntent = PendingIntent.getBroadcast(service, 100, new Intent("pause.com.jalraren.mobile").setPackage(packageName), flags);
		playIntent = PendingIntent.getBroadcast(service, 100, new Intent("play.com.jalraren.mobile").setPackage(packageName), flags);
		prevIntent = PendingIntent.getBroadcast(service, 100, new Intent("prev.com.jalraren.mobile").setPackage(packageName), flags);
		nextIntent = PendingIntent.getBroadcast(service, 100, new Intent("next.com.jalraren.mobile").setPackage(packageName), flags);
		PendingIntent.getBroadcast(service, 100, new Intent("stop.com.jalraren.mobile").setPackage(packageName), flags);

		// clear any notification left from before
		notificationManager.cancelAll();
	}

	public final Notification createNotification()
	{
		if (metadata == null || playbackState == null)
		{
			LogHandler.logDebug(TAG, "createNotification not yet ready ");
			return null;
		}

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, "media_player");

		// Position of the play/pause button among the actions. When Previous is offered it is
		// added first, giving Previous 0, Pause 1 and Next 2, so the index becomes 1; otherwise it
		// is 0.
		int playPauseIndex = 0;

		if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) // previous
		{
			playPauseIndex = 1;
			NotificationCompat.Action action = new NotificationCompat.Action(
					android.R.drawable.ic_media_previous, "Previous", prevIntent);
			notificationBuilder.addAction(action);
		}

		NotificationCompat.Action playPauseAction;

		// The skipping states count as playing, so the button offers Pause during a track change.
		if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING
				|| playbackState.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
				|| playbackState.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) // play/pause
		{
			playPauseAction = new NotificationCompat.Action(
					android.R.drawable.ic_media_pause, "Pause", pauseIntent);
		}
		else
		{
			playPauseAction = new NotificationCompat.Action(
					android.R.drawable.ic_media_play, "Play", playIntent);
		}
		notificationBuilder.addAction(playPauseAction);

		if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) // next
		{
			NotificationCompat.Action action = new NotificationCompat.Action(
					android.R.drawable.ic_media_next, "Next", nextIntent);
			notificationBuilder.addAction(action);
		}
		// The description is built from the metadata once and kept by it.
		MediaDescriptionCompat description = metadata.getDescription();
		Bitmap art = description.getIconBitmap();

		// A recycled bitmap cannot be drawn, so it is dropped and the notification gets no large
		// icon.
		if (art != null && art.isRecycled())
		{
			art = null;
		}
		// only the play/pause button is shown in the compact view
		MediaStyle style = new MediaStyle();
		style.setShowActionsInCompactView(playPauseIndex);
		// Tying the style to the session token lets the system media controls work with this
		// session.
		style.setMediaSession(sessionToken);
		notificationBuilder.setStyle(style);

		notificationBuilder.setColor(ResourceColors.getColor(service, android.R.color.transparent));
		notificationBuilder.setSmallIcon(android.R.drawable.ic_media_play);
		notificationBuilder.setPriority(1);
		notificationBuilder.setShowWhen(true);

		// set the notification intent
		Intent intent = new Intent(service, MainActivity.class);
		// SINGLE_TOP reuses MainActivity when it is already on top instead of starting a second
		// copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		notificationBuilder.setContentIntent(PendingIntent.getActivity(service, 100, intent, flags));
		notificationBuilder.setContentTitle(description.getTitle());
		notificationBuilder.setContentText(description.getSubtitle());
		notificationBuilder.setVisibility(-1);
		notificationBuilder.setLargeIcon(art);

		if (playbackState != null && started)
		{
			// When is set to now minus the position, so the chronometer counts elapsed playback.
			// For example, at position 30000 ms it starts showing 0:30.
			if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING && playbackState.getPosition() >= 0)
			{
				// show counted time for progress
				notificationBuilder.setWhen(System.currentTimeMillis()
						- playbackState.getPosition());
				notificationBuilder.setUsesChronometer(true);
				notificationBuilder.setShowWhen(true);
			}
			else
			{
				// no time update
				notificationBuilder.setWhen(0);
				notificationBuilder.setUsesChronometer(false);
				notificationBuilder.setShowWhen(false);
			}
			// Make sure that the notification can be dismissed by the user when we are not playing:
			notificationBuilder.setOngoing(playbackState.getState()
					== PlaybackStateCompat.STATE_PLAYING);
		}
		else
		{
			// When not started, the notification is still built and returned, but the service
			// leaves the foreground state and its foreground notification is removed.
			service.stopForeground(true);
		}
		return notificationBuilder.build();
	}

	public final void stopNotification()
	{
		// Does nothing unless started, so repeated calls act only once.
		if (started)
		{
			started = false;
			controller.unregisterCallback(callback);

			// unregisterReceiver throws IllegalArgumentException when this receiver is not
			// registered. The exception is ignored so that stopForeground still runs.
			try
			{
				notificationManager.cancel(OVER_RIDE);
				service.unregisterReceiver(this);
			}
			catch (IllegalArgumentException ignored)
			{
			}
			service.stopForeground(true);
		}
	}

	public final void updateSession()
	{
		MediaSessionCompat.Token newToken = service.getSessionToken();

		// Only a first or changed token rebuilds the controller, and the callback moves from the
		// old controller to the new one.
		if (sessionToken == null || !sessionToken.equals(newToken))
		{
			if (controller != null)
			{
				controller.unregisterCallback(callback);
			}
			sessionToken = newToken;

			// A null token leaves the old controller and transport controls in place, with the
			// callback unregistered.
			if (sessionToken != null)
			{
				try
				{
					controller = new MediaControllerCompat(service, newToken);
					transportControls = controller.getTransportControls();

					if (started)
					{
						controller.registerCallback(callback);
					}
				}
				catch (Exception x)
				{
					LogHandler.logError(TAG, " - ", x);
				}
			}
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// These actions match the broadcasts built in the constructor. meta_update has no
		// PendingIntent here and goes to the session as a custom action carrying the intent
		// extras.
		if ("pause.com.jalraren.mobile".equals(action))
		{
			transportControls.pause();
		}
		else if ("play.com.jalraren.mobile".equals(action))
		{
			transportControls.play();
		}
		else if ("next.com.jalraren.mobile".equals(action))
		{
			transportControls.skipToNext();
		}
		else if ("prev.com.jalraren.mobile".equals(action))
		{
			transportControls.skipToPrevious();
		}
		else if ("stop.com.jalraren.mobile".equals(action))
		{
			transportControls.stop();
		}
		else if ("meta_update.com.jalraren.mobile".equals(action))
		{
			transportControls.sendCustomAction(action, intent.getExtras());
		}
		else
		{
			LogHandler.logDebug(TAG, "Unknown intent ignored. Action=" + action);
		}
	}
}
