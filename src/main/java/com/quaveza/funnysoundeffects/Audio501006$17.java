package com.quaveza.funnysoundeffects;

final class Audio501006$17 implements TrackInfoCallback
{
	final Audio501006 outer;
	final AudioItem item;
	
	Audio501006$17(Audio501006 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed first. The fields are filled next, and dialog 2 is shown last, after
		// showingTrackInfo is already true.
		this.outer.removeDialog(3);
		Audio501006.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;

		// A null trackInfo blanks artist, album and genre so that values from an earlier item do
		// not remain.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoGenre = "";
		}

		this.outer.trackInfoComment = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio501006.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio501006.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
