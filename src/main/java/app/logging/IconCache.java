/*
 * Decodes the list-row icons on demand into one shared instance and copies each decoded bitmap
 * into a group of public alias fields. Callers pass a bit mask to load, directly or through init
 * or loadIcon. Icons already decoded are kept, so repeated loads decode only what is still
 * missing. Every call reassigns all alias fields from the current array.
 */
package app.logging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalraren.mobileapp.R;

/**
 * The icons of the applets' list rows, decoded once and shared. The bitmaps are also the keys of
 * the applets' drawable maps, so each name below is the same bitmap wherever it is read. Bit i of
 * a load mask asks for the i-th icon of ICONS; every name of one icon is set from it.
 */
public class IconCache {
	/**
	 * The order here matters: an icon's index is both its mask bit and its slot in bitmaps, which
	 * load reads when it sets the named fields. Inserting an entry shifts every later name.
	 */
	private static final int[] ICONS = {
		R.drawable.icon_folder, R.drawable.icon_arrow, R.drawable.icon_arrow_selected, R.drawable.icon_item,
		R.drawable.icon_favourites, R.drawable.icon_library, R.drawable.icon_service, R.drawable.icon_default,
		R.drawable.icon_radio, R.drawable.icon_playlist, R.drawable.icon_artist, R.drawable.icon_album,
		R.drawable.icon_back
	};

	public static final IconCache INSTANCE = new IconCache();

	/**
	 * Slot i stays null until a load whose mask has bit i set; a filled slot is never decoded
	 * again.
	 */
	private final Bitmap[] bitmaps = new Bitmap[ICONS.length];

	public Bitmap folderIcon, containerIcon, leftIcon, leftIconKey, startIcon, labelIcon, nextIcon;
	public Bitmap normalKey, normalIcon, unselectedIcon, normalBitmap, arrowIcon, arrowKey, chevronIcon, rightIcon,
			rightIconKey, endIcon, idleIcon, pauseIcon;
	public Bitmap selectedKey, selectedIcon, selectedBitmap, activeIcon, playIcon, playButton;
	public Bitmap itemIcon, trackIcon, iconKey, defaultKey, leftArrow, prevIcon;
	public Bitmap favouritesIcon, favoriteIcon, favourites, shuffleIcon;
	public Bitmap libraryIcon, localLibraryIcon, localMusicIcon, localMusic, music, myStuffIcon, repeatIcon;
	public Bitmap serviceIcon, pandoraIcon, pandora, spotify, mog, upnp, serverIcon, defaultIcon, stopIcon;
	public Bitmap icon, defaultArt, defaultArtwork, placeholder;
	public Bitmap radioIcon, radio, podcastIcon;
	public Bitmap playlistIcon, queueIcon;
	public Bitmap genreIcon, artistIcon;
	public Bitmap albumIcon;
	public Bitmap backIcon;

	/**
	 * Each of these static accessors returns the same eagerly created instance.
	 */
	public static IconCache getInstance() {
		return INSTANCE;
	}

	public static IconCache get() {
		return INSTANCE;
	}

	public static IconCache instance() {
		return INSTANCE;
	}

	public static IconCache getDefault() {
		return INSTANCE;
	}

	public static IconCache current() {
		return INSTANCE;
	}

	public static IconCache getCurrent() {
		return INSTANCE;
	}

	/**
	 * Synchronized so that two threads cannot decode the same slot twice or see the names
	 * half-set. For example, mask 0b101 decodes icons 0 and 2 (folder and arrow_selected) if they
	 * are still missing.
	 */
	public synchronized void load(Resources res, int mask) {
		for (int i = 0; i < ICONS.length; i++) {
			if ((mask & 1 << i) != 0 && bitmaps[i] == null)
				bitmaps[i] = BitmapFactory.decodeResource(res, ICONS[i]);
		}
		// Every group is reassigned on each call, even for icons still null. A name therefore
		// reads null until its bit has been loaded at least once; with the mask above, the icon 1
		// names stay null.
		Bitmap[] b = bitmaps;
		folderIcon = containerIcon = leftIcon = leftIconKey = startIcon = labelIcon = nextIcon = b[0];
		normalKey = normalIcon = unselectedIcon = normalBitmap = arrowIcon = arrowKey = chevronIcon = rightIcon = rightIconKey = endIcon = idleIcon = pauseIcon = b[1];
		selectedKey = selectedIcon = selectedBitmap = activeIcon = playIcon = playButton = b[2];
		itemIcon = trackIcon = iconKey = defaultKey = leftArrow = prevIcon = b[3];
		favouritesIcon = favoriteIcon = favourites = shuffleIcon = b[4];
		libraryIcon = localLibraryIcon = localMusicIcon = localMusic = music = myStuffIcon = repeatIcon = b[5];
		serviceIcon = pandoraIcon = pandora = spotify = mog = upnp = serverIcon = defaultIcon = stopIcon = b[6];
		icon = defaultArt = defaultArtwork = placeholder = b[7];
		radioIcon = radio = podcastIcon = b[8];
		playlistIcon = queueIcon = b[9];
		genreIcon = artistIcon = b[10];
		albumIcon = b[11];
		backIcon = b[12];
	}

	/**
	 * init and loadIcon only forward to load, with the same meaning for the mask.
	 */
	public void init(Resources res, int mask) {
		load(res, mask);
	}

	public void loadIcon(Resources res, int mask) {
		load(res, mask);
	}
}
