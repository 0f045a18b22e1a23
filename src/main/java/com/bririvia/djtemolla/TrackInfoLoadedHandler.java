package com.bririvia.djtemolla;

/**
 * Fills in the track info for the item and shows the track info dialog.
 */
final class TrackInfoLoadedHandler implements TrackInfoCallback
{
	final Audioplayer_1582894000_22037c0460 this$0;
	final AudioItem item;
	
	TrackInfoLoadedHandler(Audioplayer_1582894000_22037c0460 activity, AudioItem audioitem)
    {
		
		this$0 = activity;
		item = audioitem;
    }

	/**
	 * Clears dialog 3, fills the info fields from the item and track info, and shows dialog 2.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		
		Audioplayer_1582894000_22037c0460.removeInfoDialog(this$0);
		
		this$0.infoTitle = item.title;
		
		// With no track info, artist, album and description become empty strings so the dialog
		// never shows values left from an earlier track.
		if(null != trackInfo)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoDescription = trackInfo.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoDescription = "";
		}
		
		this$0.infoNotes = "";
		
		this$0.infoUrl = item.url;
		Audioplayer_1582894000_22037c0460.updateInfoText(this$0);
		
		this$0.infoDialogRequested = true;
		
		Audioplayer_1582894000_22037c0460.unregisterTrackLoadCallbacks(this$0);
		this$0.showDialog(2);
	}
}
