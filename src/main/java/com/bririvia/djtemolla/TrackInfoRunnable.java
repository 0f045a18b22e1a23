package com.bririvia.djtemolla;

/**
 * Shows the info dialog with only the item title and URL, with all other fields left empty.
 */
final class TrackInfoRunnable
	implements Runnable
{

	TrackInfoRunnable(Audioplayer_1582894000_22037c0460 activity, AudioItem audioitem)
	{
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1582894000_22037c0460.removeInfoDialog(this$0);
		// Same steps as the loaded handler, but unregisterTrackLoadCallbacks runs before the fields
		// are set here rather than after.
		Audioplayer_1582894000_22037c0460.unregisterTrackLoadCallbacks(this$0);
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoDescription = "";
		this$0.infoNotes = "";
		this$0.infoUrl = item.url;
		Audioplayer_1582894000_22037c0460.updateInfoText(this$0);
		this$0.infoDialogRequested = true;
		this$0.showDialog(2);
	}

	final Audioplayer_1582894000_22037c0460 this$0;
	final AudioItem item;
}
