/*
 * Immutable record of one playlist track; every field is set once in the constructor.
 */
package com.ixdevo.doundou;

/**
 * One track of a playlist, as the catalog arrays give it.
 */
final class AudioItem
{
   AudioItem( final String file, final String title, final String description, final String trackType )
   {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
   }

   /**
    * The URI the audio cache downloads.
    */
   final String file;

   /**
    * Shown as the list row and used as the title in the track info.
    */
   final String title;

   final String description;

   final String trackType;
}
