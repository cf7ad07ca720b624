/*
 * Forwards load results for the selected item to the Audio264032 instance. Metadata goes to
 * access$3100 together with the item, and a string result is kept in lastHtml only for codes -1
 * and -3.
 */
package com.cynodex.laguostnarutonew;

final class TrackLoadListener implements MetadataLoader.LoadListener {
    final Audio264032 this$0;
    final AudioItem selectedItem;

    TrackLoadListener(Audio264032 audio264032, AudioItem audioitem) {
        this.this$0 = audio264032;
        this.selectedItem = audioitem;
    }

    @Override
    public final void a(ShoutcastMetadata shoutcastmetadata) {
        Audio264032.access$3100(this.this$0, this.selectedItem, shoutcastmetadata);
    }

    @Override
    public final void a(String s, int itype) {
        switch (itype) {
            case -1:
            case -3:
                this.this$0.lastHtml = s;
                break;
            // For any other code the string is dropped and lastHtml keeps its earlier value.
            default:
                break;
        }
    }
}
