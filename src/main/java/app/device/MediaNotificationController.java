package app.device;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Misc.MediaPlayerService;

import app.logging.LogHandler;
import androidx.core.app.NotificationCompat;
import mediacompat.MediaStyle;
import resources.ResourceColors;

/**
 * Keeps one media notification in step with the session controller and relays notification button
 * broadcasts to the transport controls. Nothing is posted until both metadata and playback state
 * have arrived.
 */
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
	public final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback()
	{
		@Override
		public final void onPlaybackStateChanged(PlaybackStateCompat state)
		{
			// Stored before the null check. A null state makes createNotification return null, so
			// nothing is posted.
			playbackState = state;

			if (state != null)
			{
				if (state.n == PlaybackStateCompat.STATE_STOPPED || state.n == PlaybackStateCompat.STATE_NONE)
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
					// Failures from notify are logged or dropped, so this callback never throws.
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
			metadata = metaData;

			Notification notification = createNotification();

			if (notification != null)
			{
				// Unlike the playback path, exceptions from notify propagate here.
				notificationManager.notify(OVER_RIDE, notification);
			}
		}

		@Override
		public final void c()
		{
			updateSession();
		}
	};

	public MediaNotificationController(MediaPlayerService service)
	{
		this.service = service;

		// updateSession does not use notificationManager, so it can run first. started is still
		// false here.
		updateSession();

		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// The channel id must match the "media_player" id passed to the builder in
			// createNotification.
			NotificationChannel channel = new NotificationChannel("media_player", "Media player controls", NotificationManager.IMPORTANCE_LOW);
			channel.setDescription("Media player now playing information");
			notificationManager.createNotificationChannel(channel);
		}

		int flags = PendingIntent.FLAG_CANCEL_CURRENT;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			// Newer Android versions reject PendingIntents that declare no mutability flag.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		String packageName = service.getPackageName();

		// All of these share request code 100. Their distinct actions keep the PendingIntents
		// apart, so FLAG_CANCEL_CURRENT on one does not cancel another.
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

		// Position of play/pause in the action list: 1 when Previous comes before it, else 0.
		int playPauseIndex = 0;

		if ((playbackState.r & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) // previous
		{
			playPauseIndex = 1;
			NotificationCompat.Action action = new NotificationCompat.Action(
					android.R.drawable.ic_media_previous, "Previous", prevIntent);
			notificationBuilder.addAction(action);
		}

		NotificationCompat.Action playPauseAction;

		// Skipping counts as playing, so Pause is shown.
		if (playbackState.n == PlaybackStateCompat.STATE_PLAYING
				|| playbackState.n == PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS
				|| playbackState.n == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) // play/pause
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

		if ((playbackState.r & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) // next
		{
			NotificationCompat.Action action = new NotificationCompat.Action(
					android.R.drawable.ic_media_next, "Next", nextIntent);
			notificationBuilder.addAction(action);
		}
		MediaDescriptionCompat description = metadata.p;

		// The description built here is stored back on the metadata object below, so later calls
		// skip this block.
		if (description == null)
		{
			// build the description from the metadata
			String mediaId = metadata.l("android.media.metadata.MEDIA_ID");
			CharSequence[] texts = new CharSequence[3];
			CharSequence displayTitle = metadata.m("android.media.metadata.DISPLAY_TITLE");

			// Without a display title, the first three non-empty texts from the key list are taken
			// in order. Slots left unfilled stay null.
			if (TextUtils.isEmpty(displayTitle))
			{
				// take the first three non-empty texts in preferred order
				int textCount = 0;
				int keyIndex = 0;

				while (textCount < 3 && keyIndex < MediaMetadataCompat.r.length)
				{
					CharSequence text = metadata.m(MediaMetadataCompat.r[keyIndex++]);

					if (!TextUtils.isEmpty(text))
					{
						texts[textCount++] = text;
					}
				}
			}
			else
			{
				texts[0] = displayTitle;
				texts[1] = metadata.m("android.media.metadata.DISPLAY_SUBTITLE");
				texts[2] = metadata.m("android.media.metadata.DISPLAY_DESCRIPTION");
			}

			Bitmap icon = null;

			for (String key : MediaMetadataCompat.s)
			{
				try
				{
					// A value of the wrong type throws. It is logged and the next key is tried.
					icon = (Bitmap) metadata.n.getParcelable(key);
				}
				catch (Exception ex)
				{
					Log.w("MediaMetadata", "Failed to retrieve a key as Bitmap.", ex);
					icon = null;
				}

				if (icon != null)
				{
					break;
				}
			}

			Uri iconUri = null;

			for (String key : MediaMetadataCompat.t)
			{
				String uriString = metadata.l(key);

				if (!TextUtils.isEmpty(uriString))
				{
					iconUri = Uri.parse(uriString);
					break;
				}
			}

			String mediaUriString = metadata.l("android.media.metadata.MEDIA_URI");
			Uri mediaUri = !TextUtils.isEmpty(mediaUriString) ? Uri.parse(mediaUriString) : null;

			Bundle extras = new Bundle();

			if (metadata.n.containsKey("android.media.metadata.BT_FOLDER_TYPE"))
			{
				extras.putLong("android.media.extra.BT_FOLDER_TYPE", metadata.k("android.media.metadata.BT_FOLDER_TYPE"));
			}

			if (metadata.n.containsKey("android.media.metadata.DOWNLOAD_STATUS"))
			{
				extras.putLong("android.media.extra.DOWNLOAD_STATUS", metadata.k("android.media.metadata.DOWNLOAD_STATUS"));
			}

			description = new MediaDescriptionCompat(mediaId, texts[0], texts[1], texts[2], icon, iconUri,
					!extras.isEmpty() ? extras : null, mediaUri);
			metadata.p = description;
		}
		Bitmap art = description.r;

		// A recycled bitmap cannot be drawn, so no large icon is set.
		if (art != null && art.isRecycled())
		{
			art = null;
		}
		// only the play/pause button is shown in the compact view
		MediaStyle style = new MediaStyle();
		// Must match where play/pause landed in the action list.
		style.actionsInCompactView = new int[] { playPauseIndex };
		style.sessionToken = sessionToken;
		notificationBuilder.setStyle(style);

		notificationBuilder.setColor(ResourceColors.getColor(service, android.R.color.transparent));
		notificationBuilder.setSmallIcon(android.R.drawable.ic_media_play);
		notificationBuilder.setPriority(1);
		notificationBuilder.setShowWhen(true);

		// set the notification intent
		Intent intent = new Intent(service, MainActivity.class);
		// Reuses a running MainActivity at the top instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		notificationBuilder.setContentIntent(PendingIntent.getActivity(service, 100, intent, flags));
		notificationBuilder.setContentTitle(description.o);
		notificationBuilder.setContentText(description.p);
		notificationBuilder.setVisibility(-1);
		notificationBuilder.setLargeIcon(art);

		// When not started, the foreground state is dropped, but the notification is still built
		// and returned.
		if (playbackState != null && started)
		{
			if (playbackState.n == PlaybackStateCompat.STATE_PLAYING && playbackState.o >= 0)
			{
				// show counted time for progress
				notificationBuilder.setWhen(System.currentTimeMillis()
						- playbackState.o);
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
			notificationBuilder.setOngoing(playbackState.n
					== PlaybackStateCompat.STATE_PLAYING);
		}
		else
		{
			service.stopForeground(true);
		}
		return notificationBuilder.build();
	}

	public final void stopNotification()
	{
		if (started)
		{
			// Cleared first, so a repeated call does nothing.
			started = false;
			controller.c(callback);

			try
			{
				notificationManager.cancel(OVER_RIDE);
				// unregisterReceiver throws IllegalArgumentException if the receiver is not
				// registered. Ignoring it lets stopForeground still run.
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
		MediaSessionCompat.Token newToken = service.sessionToken;

		// The controller is rebuilt only when the token changes. The callback is attached to the
		// new controller only while started.
		if (sessionToken == null || !sessionToken.equals(newToken))
		{
			if (controller != null)
			{
				controller.c(callback);
			}
			sessionToken = newToken;

			if (sessionToken != null)
			{
				try
				{
					controller = new MediaControllerCompat(service, newToken);
					transportControls = controller.a.a();

					if (started)
					{
						controller.b(callback);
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

		// These actions must match the ones used for the PendingIntents built in the constructor.
		if ("pause.com.jalraren.mobile".equals(action))
		{
			transportControls.a();
		}
		else if ("play.com.jalraren.mobile".equals(action))
		{
			transportControls.b();
		}
		else if ("next.com.jalraren.mobile".equals(action))
		{
			transportControls.e();
		}
		else if ("prev.com.jalraren.mobile".equals(action))
		{
			transportControls.f();
		}
		else if ("stop.com.jalraren.mobile".equals(action))
		{
			transportControls.g();
		}
		else if ("meta_update.com.jalraren.mobile".equals(action))
		{
			transportControls.d(intent.getExtras());
		}
		else
		{
			LogHandler.logDebug(TAG, "Unknown intent ignored. Action=" + action);
		}
	}
}
