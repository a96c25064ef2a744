package com.ixdevo.doundou;

/**
 * Shows the same dialog as the lookup listener, but with only title and description filled in.
 */
final class Audio537385$18 implements Runnable
{
   Audio537385$18( final Audio537385 outer, final AudioItem item )
   {
      this.outer = outer;
      this.item = item;
   }

   private final Audio537385 outer;

   private final AudioItem item;

   @Override
   public final void run()
   {
      this.outer.removeDialog( 3 );
      Audio537385.access$5300( this.outer );
      Audio537385.access$5500( this.outer );
      this.outer.trackTitle = this.item.title;
      // Blanked so fields left from a previously shown track are not displayed.
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      Audio537385.access$5100( this.outer );
      this.outer.showingTrackInfo = true;
      this.outer.showDialog( 2 );
   }
}
