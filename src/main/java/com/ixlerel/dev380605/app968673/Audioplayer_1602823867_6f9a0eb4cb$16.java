package com.ixlerel.dev380605.app968673;

/**
 * Stream metadata listener that hands metadata for the item it was built with back to the owner.
 */
final class Audioplayer_1602823867_6f9a0eb4cb$16 implements StreamMetadataTask.Listener {
	final Audioplayer_1602823867_6f9a0eb4cb owner;
	final AudioItem item;
	
	Audioplayer_1602823867_6f9a0eb4cb$16(Audioplayer_1602823867_6f9a0eb4cb av, AudioItem audioitem) {
		owner = av;
		item = audioitem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		Audioplayer_1602823867_6f9a0eb4cb.access$2900(owner, item, trackmetadata);
	}
	
	@Override
	public final void onStatus(String s, int j) {
		// Only status codes -3 and -1 keep their message; all other codes are ignored.
		if (j == -3 || j == -1) {
			owner.lastStreamMessage = s;
		}
	}
}
