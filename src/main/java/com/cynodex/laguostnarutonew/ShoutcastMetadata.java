package com.cynodex.laguostnarutonew;

/**
 * A live stream's status as its Shoutcast server reports it on the status page /7.html.
 * empty() stands for a status that could not be had; the screens compare with it by reference.
 */
final class ShoutcastMetadata {

    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the source is connected to the server, 0 when the stream is down. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: its body holds "current,status,peak,max,unique,bitrate,song title",
     * and the song title may hold commas itself. Any other page gives empty().
     */
    static ShoutcastMetadata parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start);
        if (start >= 0 && end >= 0) {
            String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
            if (fields.length == 7) {
                try {
                    return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                            Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                            Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
                } catch (NumberFormatException e) {
                    // Not a status page.
                }
            }
        }
        return EMPTY;
    }
}
