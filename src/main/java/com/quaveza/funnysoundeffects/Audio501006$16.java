package com.quaveza.funnysoundeffects;

final class Audio501006$16 implements LoadCallback
{
	final Audio501006 outer;
	final AudioItem item;
	
	Audio501006$16(Audio501006 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audio501006.access$3300(this.outer, this.item, loadResult);
	}

	@Override
	public final void onStatus(String filename, int progress) {
		// Only progress values -3 and -1 record the filename. Every other value leaves
		// errorFilename as it was.
		if (progress != -3 && progress != -1) {
			return;
		}
		this.outer.errorFilename = filename;
	}
}
