package com.ixdevo.doundou;

/**
 * Fills the activity's track fields from the item and the lookup result, then shows dialog 2.
 */
final class Audio537385$17 implements TrackInfoListener
{
   Audio537385$17( final Audio537385 outer, final AudioItem item )
   {
      this.outer = outer;
      this.item = item;
   }

   private final Audio537385 outer;

   private final AudioItem item;

   @Override
   public final void onTrackInfo( TrackInfo trackInfo )
   {
      this.outer.removeDialog( 3 );
      Audio537385.access$5300( this.outer );
      this.outer.trackTitle = this.item.title;
      // A null result still opens the dialog, with artist, album and genre blanked so nothing from
      // a previous track shows.
      if( trackInfo != null )
      {
         this.outer.trackArtist = trackInfo.artist;
         this.outer.trackAlbum = trackInfo.album;
         this.outer.trackGenre = trackInfo.genre;
      }
      else
      {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackGenre = "";
      }
      // The comment field is always cleared.
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      Audio537385.access$5100( this.outer );
      this.outer.showingTrackInfo = true;
      Audio537385.access$5500( this.outer );
      this.outer.showDialog( 2 );
   }

}
