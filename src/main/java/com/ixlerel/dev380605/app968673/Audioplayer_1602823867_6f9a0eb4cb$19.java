package com.ixlerel.dev380605.app968673;

import android.widget.Toast;

final class Audioplayer_1602823867_6f9a0eb4cb$19 implements Runnable {
	final Audioplayer_1602823867_6f9a0eb4cb owner;
	
	Audioplayer_1602823867_6f9a0eb4cb$19(Audioplayer_1602823867_6f9a0eb4cb av) {
		owner = av;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast, since the value 1 equals Toast.LENGTH_LONG.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
