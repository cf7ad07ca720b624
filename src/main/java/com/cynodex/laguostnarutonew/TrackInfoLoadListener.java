package com.cynodex.laguostnarutonew;

/**
 * Receives the result of a playlist request made for an AudioItem.
 */
final class TrackInfoLoadListener implements PlaylistRequest.PlaylistListener {

	final Audio264027 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio264027 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * The owner handles the result, together with the item the request was made for.
	 */
	@Override
	public final void onPlaylistLoaded(PlaylistResult res) {
		owner.handlePlaylistResult(item, res);
	}

	/**
	 * Keeps the returned text for the error codes -3 and -1
	 */
	@Override
	public final void onError(String result, int errorStatus) {
		// Any other code leaves lastBad7Html unchanged and reports nothing.
		switch (errorStatus) {
		case -3:
		case -1:
			owner.lastBad7Html = result;
			break;
		default:
			break;
		}
	}

}
