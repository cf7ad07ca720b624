package com.cynodex.laguostnarutonew;

/**
 * Shows the track info for an item once its metadata has been fetched, and
 * keeps the description text returned with an error status.
 */
final class MetadataLoadListener implements MetadataFetcher.LoadListener {
	final Audio264028 activity;
	final AudioItem item;

	MetadataLoadListener(Audio264028 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(ShoutcastMetadata metadata) {
		activity.showTrackInfo(
			item,
			metadata
		);
	}

	@Override
	public final void onDescriptionLoaded(String htmlDescription, int statusCode) {
		// Only codes -3 and -1 store the description. Any other code leaves the previous
		// lastBadHtml untouched.
		switch ( statusCode ) {
			case -3 :
			case -1 :
				activity.lastBadHtml = htmlDescription;
				break;
			default :
				break;
		}
	}
}
