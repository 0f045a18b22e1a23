/*
 * Fills the activity's info fields from a loaded track's tags, removes dialog 3 and the info
 * dialog, then shows dialog 2.
 */
package com.bririvia.djtemolla;

/**
 * Fills in the track info for the item and shows the track info dialog.
 */
final class TrackInfoLoadedHandler implements TrackInfoCallback
{
	final Audioplayer_1582894000_22037c0460 outer;
	final AudioItem item;
	
	TrackInfoLoadedHandler(Audioplayer_1582894000_22037c0460 activity, AudioItem audioitem)
    {
		
		outer = activity;
		item = audioitem;
    }

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		
		Audioplayer_1582894000_22037c0460.removeInfoDialog(outer);
		
		outer.infoTitle = item.title;
		
		// A null trackInfo blanks artist, album and description, while title and url still come
		// from the item.
		if(null != trackInfo)
		{
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			// The genre tag is shown as the description.
			outer.infoDescription = trackInfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoDescription = "";
		}
		
		outer.infoNotes = "";
		
		outer.infoUrl = item.url;
		Audioplayer_1582894000_22037c0460.updateInfoText(outer);
		
		outer.infoDialogRequested = true;
		
		// The load callbacks are unregistered before showDialog, after all the fields are set.
		Audioplayer_1582894000_22037c0460.unregisterTrackLoadCallbacks(outer);
		outer.showDialog(2);
	}
}
