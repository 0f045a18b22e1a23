package com.bririvia.djtemolla;

/**
 * Shows the info dialog with only the item title and URL, with all other fields left empty.
 */
final class TrackInfoRunnable
	implements Runnable
{

	TrackInfoRunnable(Audioplayer_1582894000_22037c0460 activity, AudioItem audioitem)
	{
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1582894000_22037c0460.removeInfoDialog(outer);
		// Same steps as the loaded handler, but unregisterTrackLoadCallbacks runs before the fields
		// are set here rather than after.
		Audioplayer_1582894000_22037c0460.unregisterTrackLoadCallbacks(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoDescription = "";
		outer.infoNotes = "";
		outer.infoUrl = item.url;
		Audioplayer_1582894000_22037c0460.updateInfoText(outer);
		outer.infoDialogRequested = true;
		outer.showDialog(2);
	}

	final Audioplayer_1582894000_22037c0460 outer;
	final AudioItem item;
}
