/*
 * Runs the main screen: on creation it registers a local receiver, starts and binds the audio
 * cache service and asks the playlist manager to load the saved playlist. Playlist and cache
 * replies all arrive through that receiver: a missing playlist triggers an expand from the catalog
 * arrays, a loaded or expanded one fills the list, and a cache reply for the chosen track starts
 * an AlbumArtLoader on the downloaded file. Tapping a row records the track and requests its
 * download; the Track info button fills the track fields, from a TrackInfoLookup on the cached
 * file or from the item alone, and shows dialog 2.
 */
package com.ixdevo.doundou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: lists the playlist's tracks. Choosing a track has the audio cache download it
 * and shows its album art; the "Track info" button shows its tags.
 */
public class Audio537385 extends Activity
{
   /**
    * Made the cache service's current file each time the service connects.
    */
   static final String CACHE_FILENAME = "audio537385.cache";

   /**
    * The load request in onCreate and the expand request both use this name.
    */
   static final String PLAYLIST_FILENAME = "audio537385.playlist";

   static final String PLAYLIST_ID = "catalog";

   /**
    * Passed with PLAYLIST_ID when a new Playlist is built to expand the catalog.
    */
   static final int MAX_TRACKS = 100;

   /**
    * Written by AlbumArtListener.onStatus with the audio path, for READING and NO_PICTURE only.
    */
   String albumArtFilename;

   /**
    * The six track fields starting here are written by the track-info runners and read, in this
    * order, by formatTrackInfo.
    */
   String trackTitle;

   String trackArtist;

   String trackAlbum;

   String trackGenre;

   String trackComment;

   String trackDescription;

   /**
    * Set to true just before each showing of dialog 2.
    */
   boolean showingTrackInfo;

   /**
    * The text of dialog 2, formatted by formatTrackInfo.
    */
   private String trackInfoText;

   /**
    * The last tapped track, or null before any tap; showAlbumArt compares it by identity and the
    * receiver compares its file.
    */
   private AudioItem chosenItem;

   /**
    * Row positions index this list, so it must hold the same items, in the same order, as the
    * titles given to the adapter.
    */
   private List<AudioItem> items = new ArrayList<AudioItem>();

   /**
    * Null until the service connects and again after it disconnects, so each use checks it first.
    */
   private AudioCacheService cacheService;

   /**
    * The running track info lookup; null once it has finished.
    */
   private TrackInfoLookup trackInfoLookup;

   private ImageView albumArtView;

   private ListView trackList;

   private final ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      @SuppressWarnings( "unchecked" )
      public void onServiceConnected( final ComponentName name, final IBinder binder )
      {
         // Only the ServiceBinder part of this cast is checked at run time; the type argument is
         // erased.
         Audio537385.this.cacheService = ( (ServiceBinder<AudioCacheService>)binder ).getService();
         // Runs on the main thread right after cacheService is set, so no download from
         // chooseTrack can reach the service before the current file is switched.
         Audio537385.this.cacheService.switchCurrentFile( Audio537385.CACHE_FILENAME, false );
      }

      @Override
      public void onServiceDisconnected( final ComponentName name )
      {
         Audio537385.this.cacheService = null;
      }
   };

   private final BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive( final Context context, final Intent intent )
      {
         // Playlist actions are tested first. Any other action reaching the last branch is one of
         // the two cache actions in the filter, and it counts only when its FROM_URI extra equals
         // the chosen track's file.
         final String action = intent.getAction();
         if( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals( action ) )
         {
            Audio537385.this.expandCatalog();
         }
         else if( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED.equals( action )
               || Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED.equals( action ) )
         {
            // A loaded or an expanded playlist is read back from the manager's current playlist,
            // not from the intent.
            Audio537385.this.listTracks( Audio537385_PlaylistManager.getCurrentPlaylist() );
         }
         else if( ( Audio537385.this.chosenItem != null )
               && Audio537385.this.chosenItem.file.equals( intent.getStringExtra( "com.ixdevo.doundou.extra.FROM_URI" ) ) )
         {
            // DOWNLOADED or ALREADY_IN_CACHE for the chosen track
            new AlbumArtLoader( new AlbumArtListener( Audio537385.this, Audio537385.this.chosenItem ) )
                  .load( intent.getStringExtra( "com.ixdevo.doundou.extra.TO_PATH" ) );
         }
      }
   };

   @Override
   protected void onCreate( final Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      this.setContentView( R.layout.audio537385 );
      this.albumArtView = (ImageView)this.findViewById( R.id.album_art );
      this.trackList = (ListView)this.findViewById( R.id.track_list );
      this.trackList.setOnItemClickListener( new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id )
         {
            Audio537385.this.chooseTrack( Audio537385.this.items.get( position ) );
         }
      } );
      this.findViewById( R.id.track_info ).setOnClickListener( new View.OnClickListener()
      {
         @Override
         public void onClick( final View view )
         {
            Audio537385.this.showTrackInfo();
         }
      } );
      final IntentFilter filter = new IntentFilter( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED );
      filter.addAction( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
      filter.addAction( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED );
      filter.addAction( "com.ixdevo.doundou.AudioCache.broadcast.DOWNLOADED" );
      filter.addAction( "com.ixdevo.doundou.AudioCache.broadcast.ALREADY_IN_CACHE" );
      // Replies built by AudioCacheSaver.reply carry CATEGORY_DEFAULT, and an intent matches only
      // a filter that lists all of its categories.
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      // Registered before any service is started below, so no reply goes out while no receiver
      // exists.
      LocalBroadcastManager.getInstance( this ).registerReceiver( this.receiver, filter );
      final Intent cacheIntent = new Intent( "com.ixdevo.doundou.AudioCache.action.START", null, this, AudioCacheService.class );
      // The service is started as well as bound, so unbindService in onDestroy does not by itself
      // end it.
      this.startService( cacheIntent );
      this.bindService( cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE );
      // The load request goes out last, once the receiver for its replies is registered.
      this.startService( Audio537385_PlaylistManager.createLoadIntent( this, Audio537385.PLAYLIST_FILENAME ) );
   }

   @Override
   protected void onDestroy()
   {
      // Unregistered first, so no reply reaches the activity while it is torn down.
      LocalBroadcastManager.getInstance( this ).unregisterReceiver( this.receiver );
      this.unbindService( this.cacheConnection );
      super.onDestroy();
   }

   @Override
   protected Dialog onCreateDialog( final int id )
   {
      // Dialog 2's message is fixed when the dialog is created from trackInfoText, so every path
      // that shows it removes it first to get a rebuild with the current text.
      if( id == 2 )
      {
         return new AlertDialog.Builder( this ).setTitle( R.string.track_info ).setMessage( this.trackInfoText )
               .setPositiveButton( android.R.string.ok, null ).create();
      }
      if( id == 3 )
      {
         // Each lookup result path removes this dialog when the task finishes.
         final ProgressDialog dialog = new ProgressDialog( this );
         dialog.setMessage( this.getString( R.string.reading_track_info ) );
         return dialog;
      }
      return super.onCreateDialog( id );
   }

   /**
    * No playlist was saved: builds one from the catalog arrays and saves it.
    */
   private void expandCatalog()
   {
      // A fresh Playlist built from PLAYLIST_ID and MAX_TRACKS becomes current before the expand
      // request goes out.
      Audio537385_PlaylistManager.setCurrentPlaylist( new Playlist( Audio537385.PLAYLIST_ID, Audio537385.MAX_TRACKS ) );
      final Intent intent = new Intent( Audio537385_PlaylistManager.ACTION_EXPAND, null, this, Audio537385_PlaylistManager.class );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_FILENAME, Audio537385.PLAYLIST_FILENAME );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true );
      this.startService( intent );
   }

   private void listTracks( final Playlist playlist )
   {
      // The playlist's own list is kept by reference, so row positions follow it.
      this.items = playlist.items;
      final List<String> titles = new ArrayList<String>();
      for( final AudioItem item : playlist.items )
      {
         titles.add( item.title );
      }
      // Titles are added in the order of items, so a tapped row's position indexes items directly.
      this.trackList.setAdapter( new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, titles ) );
   }

   /**
    * The art is loaded once the cache reports the file downloaded or already cached.
    */
   private void chooseTrack( final AudioItem item )
   {
      this.chosenItem = item;
      // The old art is cleared at once; new art appears only after the cache reports the file and
      // AlbumArtLoader decodes it.
      this.albumArtView.setImageDrawable( null );
      // Before the service connects, a tap only changes chosenItem and clears the art; no download
      // is requested.
      if( this.cacheService != null )
      {
         this.cacheService.download( item.file );
      }
   }

   private void showTrackInfo()
   {
      final AudioItem item = this.chosenItem;
      // Nothing happens before a track has been chosen.
      if( item == null )
      {
         return;
      }
      // Tags are read only from a file the cache reports as cached; otherwise the dialog shows
      // just the title and description.
      if( ( this.cacheService != null ) && this.cacheService.isFileCached( item.file ) )
      {
         // Shown before the task starts; TrackInfoLookupListener or ShowTrackInfoFailure removes
         // it when the task finishes.
         this.showDialog( 3 );
         this.trackInfoLookup = new TrackInfoLookup( this, new TrackInfoLookupListener( this, item ) );
         // The cached file's path is the single path doInBackground reads.
         this.trackInfoLookup.execute( this.cacheService.getFilePath( item.file ) );
      }
      else
      {
         new ShowUncachedTrackInfo( this, item ).run();
      }
   }

   static void showAlbumArt( final Audio537385 outer, final AudioItem item, final AlbumArt art )
   {
      // The identity check drops art for a track that is no longer chosen: if A is tapped and then
      // B before A's art loads, A's bitmap is ignored because A is not chosenItem.
      if( item == outer.chosenItem )
      {
         outer.albumArtView.setImageBitmap( art.bitmap );
      }
   }

   /**
    * One line per track field that has a value.
    */
   static void formatTrackInfo( final Audio537385 outer )
   {
      // Labels are matched to values by index, so the array must list at least six labels in the
      // order title, artist, album, genre, comment, description.
      final String[] labels = outer.getResources().getStringArray( R.array.track_info_labels );
      final String[] values = { outer.trackTitle, outer.trackArtist, outer.trackAlbum, outer.trackGenre, outer.trackComment, outer.trackDescription };
      final StringBuilder text = new StringBuilder();
      for( int i = 0; i < values.length; i++ )
      {
         // Null and empty values are skipped. Example: with only the title "X" and the description
         // "Y" set, the text is labels[0] + ": X" and labels[5] + ": Y" on two lines, and trim
         // drops the final newline. With no values the text is empty.
         if( ( values[ i ] != null ) && ( values[ i ].length() > 0 ) )
         {
            text.append( labels[ i ] ).append( ": " ).append( values[ i ] ).append( '\n' );
         }
      }
      outer.trackInfoText = text.toString().trim();
   }

   static void clearTrackInfoLookup( final Audio537385 outer )
   {
      outer.trackInfoLookup = null;
   }

   /**
    * Called before showDialog(2) so the cached dialog is dropped and rebuilt with the new
    * trackInfoText.
    */
   static void removeTrackInfoDialog( final Audio537385 outer )
   {
      outer.removeDialog( 2 );
   }

   /**
    * Reads the tags of a cached file off the main thread. A retriever failure runs
    * ShowTrackInfoFailure in place of the listener.
    */
   static final class TrackInfoLookup extends AsyncTask<String, Void, TrackInfo>
   {
      TrackInfoLookup( final Audio537385 outer, final TrackInfoListener listener )
      {
         this.outer = outer;
         this.listener = listener;
      }

      private final Audio537385 outer;

      private final TrackInfoListener listener;

      /**
       * Set in the background only when the retriever throws; onPostExecute, which AsyncTask runs
       * after doInBackground, then shows the failure toast and does not call the listener.
       */
      private boolean failed;

      @Override
      protected TrackInfo doInBackground( final String... paths )
      {
         final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         try
         {
            // Only the first path is used.
            retriever.setDataSource( paths[ 0 ] );
            final String artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
            final String album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
            final String genre = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_GENRE );
            // A file with none of the three tags gives null, which the listener shows as blanks;
            // this is distinct from a failure, which sets failed.
            if( ( artist == null ) && ( album == null ) && ( genre == null ) )
            {
               return null;
            }
            return new TrackInfo( artist, album, genre );
         }
         catch( final RuntimeException e )
         {
            this.failed = true;
            return null;
         }
         finally
         {
            // Reuses AlbumArtLoader.release, so an exception from release cannot hide the result.
            AlbumArtLoader.release( retriever );
         }
      }

      @Override
      protected void onPostExecute( final TrackInfo trackInfo )
      {
         if( this.failed )
         {
            new ShowTrackInfoFailure( this.outer ).run();
         }
         else
         {
            this.listener.onTrackInfo( trackInfo );
         }
      }
   }

   /**
    * Forwards loaded art for the item this listener was built with. Status callbacks only record the
    * filename.
    */
   static final class AlbumArtListener implements AlbumArtLoader.Listener
   {
      AlbumArtListener( final Audio537385 outer, final AudioItem item )
      {
         this.outer = outer;
         this.item = item;
      }

      private final Audio537385 outer;

      private final AudioItem item;

      @Override
      public final void onAlbumArt( final AlbumArt art )
      {
         // Art for an item that is no longer chosen is dropped inside showAlbumArt, not here.
         Audio537385.showAlbumArt( this.outer, this.item, art );
      }

      @Override
      public final void onStatus( final String albumArtFilename, final int status )
      {
         // the filename is only kept for STATUS_READING and STATUS_NO_PICTURE
         if( ( status != AlbumArtLoader.STATUS_READING ) && ( status != AlbumArtLoader.STATUS_NO_PICTURE ) )
         {
            return;
         }
         // Other statuses leave any previously stored filename unchanged.
         this.outer.albumArtFilename = albumArtFilename;
      }
   }

   /**
    * Fills the activity's track fields from the item and the lookup result, then shows dialog 2.
    */
   static final class TrackInfoLookupListener implements TrackInfoListener
   {
      TrackInfoLookupListener( final Audio537385 outer, final AudioItem item )
      {
         this.outer = outer;
         this.item = item;
      }

      private final Audio537385 outer;

      private final AudioItem item;

      @Override
      public final void onTrackInfo( TrackInfo trackInfo )
      {
         // The progress dialog is removed and the lookup reference cleared before the fields
         // change.
         this.outer.removeDialog( 3 );
         Audio537385.clearTrackInfoLookup( this.outer );
         // The title and description always come from the playlist item, not from the file's tags.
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
         Audio537385.formatTrackInfo( this.outer );
         this.outer.showingTrackInfo = true;
         Audio537385.removeTrackInfoDialog( this.outer );
         this.outer.showDialog( 2 );
      }

   }

   /**
    * Shows the same dialog as the lookup listener, but with only title and description filled in.
    */
   static final class ShowUncachedTrackInfo implements Runnable
   {
      ShowUncachedTrackInfo( final Audio537385 outer, final AudioItem item )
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
         Audio537385.clearTrackInfoLookup( this.outer );
         Audio537385.removeTrackInfoDialog( this.outer );
         this.outer.trackTitle = this.item.title;
         // Blanked so fields left from a previously shown track are not displayed.
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackGenre = "";
         this.outer.trackComment = "";
         this.outer.trackDescription = this.item.description;
         Audio537385.formatTrackInfo( this.outer );
         this.outer.showingTrackInfo = true;
         this.outer.showDialog( 2 );
      }
   }

   /**
    * Failure path: removes dialog 3 and shows a long toast in place of the track info.
    */
   static final class ShowTrackInfoFailure implements Runnable
   {
      ShowTrackInfoFailure( final Audio537385 outer )
      {
         this.outer = outer;
      }

      private final Audio537385 outer;

      @Override
      public final void run()
      {
         // The track fields and dialog 2 are left as they were; the user sees only the toast.
         this.outer.removeDialog( 3 );
         Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
      }
   }
}
