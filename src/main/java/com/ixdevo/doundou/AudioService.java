/*
 * Keeps in one static field the playlist most recently passed to either callback; each callback
 * simply replaces it.
 */
package com.ixdevo.doundou;

/**
 * Stand-in for the playback service, which is not part of this code: it only keeps the playlist
 * that the playlist manager last told it of.
 */
final class AudioService
{
   static Playlist playlist;

   static void onPlaylistLoaded( final Playlist playlist )
   {
      AudioService.playlist = playlist;
   }

   static void onPlaylistExpanded( final Playlist playlist )
   {
      AudioService.playlist = playlist;
   }
}
