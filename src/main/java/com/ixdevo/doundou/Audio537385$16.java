package com.ixdevo.doundou;

/**
 * Forwards loaded art for the item this listener was built with. Status callbacks only record the
 * filename.
 */
final class Audio537385$16 implements AlbumArtLoader.Listener
{
   Audio537385$16( final Audio537385 outer, final AudioItem item )
   {
      this.outer = outer;
      this.item = item;
   }

   private final Audio537385 outer;

   private final AudioItem item;

   @Override
   public final void onAlbumArt( final AlbumArt art )
   {
      Audio537385.access$3300( this.outer, this.item, art );
   }

   @Override
   public final void onStatus( final String albumArtFilename, final int status )
   {
      // the filename is only kept for statuses -3 and -1
      if( ( status != -3 ) && ( status != -1 ) )
      {
         return;
      }
      // Other statuses leave any previously stored filename unchanged.
      this.outer.albumArtFilename = albumArtFilename;
   }
}
