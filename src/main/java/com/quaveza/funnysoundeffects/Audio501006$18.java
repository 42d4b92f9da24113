package com.quaveza.funnysoundeffects;

final class Audio501006$18 implements Runnable
{
	final Audio501006 outer;
	final AudioItem item;
	
	Audio501006$18(Audio501006 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// These are the same steps as the track info callback, with artist, album and genre always
		// empty. Here access$5500 runs before the fields are set.
		this.outer.removeDialog(3);
		Audio501006.access$5300(this.outer);
		Audio501006.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoGenre = "";
		this.outer.trackInfoComment = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio501006.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
