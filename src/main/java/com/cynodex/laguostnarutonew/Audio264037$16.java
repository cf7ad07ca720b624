/*
 * Handles metadata-fetch callbacks for one audio item, passing metadata with the item to the outer
 * object and keeping the response text only for some modes.
 */
package com.cynodex.laguostnarutonew;

final class Audio264037$16 implements MetadataFetcher.LoadListener {
	final com.cynodex.laguostnarutonew.Audio264037 outer;
	final AudioItem item;

	Audio264037$16(com.cynodex.laguostnarutonew.Audio264037 p1, AudioItem p2) {
		outer = p1;
		item = p2;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata iCyMeta) {
		Audio264037.access$3100(outer, item, iCyMeta);
	}

	@Override
	public final void onResponse(String html, int mode) {
        // Only modes -3 and -1 store the text in lastHtml; other modes keep the previous value.
        switch (mode) {
            case -3:
            case -1:
                outer.lastHtml = html;
                break;
            default:
                break;
		}
	}
}
