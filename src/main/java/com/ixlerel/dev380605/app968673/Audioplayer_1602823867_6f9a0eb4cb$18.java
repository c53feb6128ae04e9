package com.ixlerel.dev380605.app968673;

/**
 * Shows dialog 2 with only the item's name and URL, leaving the other info fields empty.
 */
final class Audioplayer_1602823867_6f9a0eb4cb$18 implements Runnable {
	final Audioplayer_1602823867_6f9a0eb4cb owner;
	final AudioItem item;
	
	Audioplayer_1602823867_6f9a0eb4cb$18(Audioplayer_1602823867_6f9a0eb4cb av, AudioItem audioitem) {
		owner = av;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1602823867_6f9a0eb4cb.access$4500(owner);
		// Unlike the callback version, access$4700 runs here before the fields are set.
		Audioplayer_1602823867_6f9a0eb4cb.access$4700(owner);
		owner.infoUrl = item.uri;
		owner.infoTitle = "";
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoComment = "";
		owner.infoName = item.title;
		Audioplayer_1602823867_6f9a0eb4cb.access$4300(owner);
		owner.infoDialogRequested = true;
		owner.showDialog(2);
	}
}
