package com.ixlerel.dev380605.app968673;

/**
 * Fills the owner's info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1602823867_6f9a0eb4cb$17 implements TrackInfoCallback {
	final Audioplayer_1602823867_6f9a0eb4cb owner;
	final AudioItem item;
	
	Audioplayer_1602823867_6f9a0eb4cb$17(Audioplayer_1602823867_6f9a0eb4cb av, AudioItem audioitem) {
		owner = av;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audioplayer_1602823867_6f9a0eb4cb.access$4500(owner);
		owner.infoUrl = item.uri;
		// With no track info the text fields are set to empty strings, never left from the last
		// item.
		if (info != null) {
			owner.infoTitle = info.title;
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
		} else {
			owner.infoTitle = "";
			owner.infoArtist = "";
			owner.infoAlbum = "";
		}
		owner.infoComment = "";
		owner.infoName = item.title;
		Audioplayer_1602823867_6f9a0eb4cb.access$4300(owner);
		// The flag is set before showDialog so the dialog can tell it was asked for.
		owner.infoDialogRequested = true;
		Audioplayer_1602823867_6f9a0eb4cb.access$4700(owner);
		owner.showDialog(2);
	}
}
