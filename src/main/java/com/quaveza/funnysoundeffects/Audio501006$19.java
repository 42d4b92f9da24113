package com.quaveza.funnysoundeffects;

import android.widget.Toast;

final class Audio501006$19 implements Runnable
{
	final Audio501006 outer;
	
	Audio501006$19(Audio501006 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dropped and a long toast is shown instead of the track info.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
