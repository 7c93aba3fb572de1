package net.mivorio.dev260045.app472738;

/**
 * The tags of a bundled or downloadable track: title, artist, album and year, each null when
 * the file has no such tag.
 */
final class TrackInfo
{
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year)
    {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
