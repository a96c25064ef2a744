/*
 * Immutable value object: three final strings set once by the constructor and read directly as
 * fields.
 */
package com.ixdevo.doundou;

/**
 * The tags read from a cached audio file.
 */
final class TrackInfo
{
   TrackInfo( final String artist, final String album, final String genre )
   {
      this.artist = artist;
      this.album = album;
      this.genre = genre;
   }

   final String artist;

   final String album;

   final String genre;
}
