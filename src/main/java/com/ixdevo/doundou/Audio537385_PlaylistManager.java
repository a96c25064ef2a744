/*
 * Loads, expands and saves one playlist on the IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. onHandleIntent sends LOAD to
 * loadPlaylist, EXPAND to a Playlist.Expander and SAVE to savePlaylist. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read it from other components. A loaded or
 * expanded playlist is kept in a static field that outlives service instances, and SAVE writes
 * whatever that field holds. CANCEL is caught in onStartCommand on the main thread, because an
 * intent queued behind a running one would not reach onHandleIntent until that one finished.
 */
package com.ixdevo.doundou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio537385_PlaylistManager extends IntentService
{

   /**
    * Acted on only in onStartCommand; when this intent later reaches onHandleIntent, it does
    * nothing there.
    */
   static final String ACTION_CANCEL = "com.ixdevo.doundou.Audio537385.PlaylistManager.action.CANCEL";

   static final String ACTION_LOAD = "com.ixdevo.doundou.Audio537385.PlaylistManager.action.LOAD";

   static final String ACTION_SAVE = "com.ixdevo.doundou.Audio537385.PlaylistManager.action.SAVE";

   static final String ACTION_EXPAND = "com.ixdevo.doundou.Audio537385.PlaylistManager.action.EXPAND";

   /**
    * Every action and broadcast action string in this class begins with this prefix; the extra
    * keys do not.
    */
   static final String ACTION_PREFIX = "com.ixdevo.doundou.Audio537385.PlaylistManager.";

   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdevo.doundou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   public static final String EXTRA_FILENAME = "com.ixdevo.doundou.PlaylistManager.extra.FILENAME";

   public static final String EXTRA_FILES_RES_ID = "com.ixdevo.doundou.PlaylistManager.extra.FILES_RES_ID";

   /**
    * A value of zero or less turns off the staleness check in loadPlaylist. createLoadIntent sets
    * 0, while a LOAD intent without this extra gets DEFAULT_MAX_AGE_MILLISECS.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdevo.doundou.PlaylistManager.extra.MAX_AGE_MILLISECS";

   public static final String EXTRA_PLAYLIST_ID = "com.ixdevo.doundou.PlaylistManager.extra.PLAYLIST_ID";

   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdevo.doundou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static final String EXTRA_STATUS = "com.ixdevo.doundou.PlaylistManager.extra.STATUS";

   public static final String EXTRA_TITLES_RES_ID = "com.ixdevo.doundou.PlaylistManager.extra.TITLES_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdevo.doundou.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Preference key under which setStatus stores the status name and readStatus reads it back.
    */
   private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

   private static final String SHARED_PREFERENCES_NAME = "com.ixdevo.doundou.Audio537385.PlaylistManager";

   static final String BROADCAST_ACTION_ERROR = "com.ixdevo.doundou.Audio537385.PlaylistManager.broadcast.ERROR";

   static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ixdevo.doundou.Audio537385.PlaylistManager.broadcast.PLAYLIST_LOADED";

   static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ixdevo.doundou.Audio537385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ixdevo.doundou.Audio537385.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ixdevo.doundou.Audio537385.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000, which is small enough to compute in int arithmetic before
    * it widens to long.
    */
   public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
    * Nothing clears it, so it stays set for the rest of this instance's life.
    */
   private volatile boolean cancelled;

   /**
    * Replaced by each load and save. onStartCommand and onDestroy may set its state to CANCELLED
    * from the main thread while the worker is using it.
    */
   private volatile Playlist.Loader playlistLoader;

   private volatile Playlist.Expander playlistExpander;

   private LocalBroadcastManager broadcaster;

   /**
    * Set after a successful load or expand and read by EXPAND and SAVE. Because it is static, it
    * keeps its value when one service instance is destroyed and another is created.
    */
   private static Playlist currentPlaylist;

   /**
    * Copied into the STATUS extra of error and not-loaded broadcasts, so it must be set before
    * those are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio537385_PlaylistManager()
   {
      super( "Audio537385_PlaylistManager" );
   }

   /**
    * Sends ERROR carrying the current status name, which is how receivers tell the failure kinds
    * apart. Callers therefore call setStatus first. The filename and id extras are left out when
    * null.
    */
   private void broadcastError( final String filename, final String playlistId )
   {
      final Intent intent = new Intent();
      intent.setAction( Audio537385_PlaylistManager.BROADCAST_ACTION_ERROR );
      intent.addCategory( Intent.CATEGORY_DEFAULT );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_STATUS, this.status.name() );
      if( filename != null )
      {
         intent.putExtra( Audio537385_PlaylistManager.EXTRA_FILENAME, filename );
      }
      if( playlistId != null )
      {
         intent.putExtra( Audio537385_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
      }
      this.broadcaster.sendBroadcast( intent );
   }

   /**
    * A max age of 0 makes loadPlaylist accept the stored playlist however old its timestamp is.
    */
   static Intent createLoadIntent( final Context context, final String filename )
   {
      final Intent intent = new Intent( Audio537385_PlaylistManager.ACTION_LOAD, null, context, Audio537385_PlaylistManager.class );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_FILENAME, filename );
      intent.putExtra( Audio537385_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
      return intent;
   }

   static Playlist getCurrentPlaylist()
   {
      return Audio537385_PlaylistManager.currentPlaylist;
   }

   static void setCurrentPlaylist( final Playlist playlist )
   {
      Audio537385_PlaylistManager.currentPlaylist = playlist;
   }

   public static String getActionPrefix()
   {
      return Audio537385_PlaylistManager.ACTION_PREFIX;
   }

   static boolean isExpanding( final ContextWrapper context )
   {
      final PlaylistStatus status = Audio537385_PlaylistManager.readStatus( context );
      return ( status == PlaylistStatus.EXPANDING );
   }

   /**
    * EXPANDING counts as loading here and also as saving in isSaving, so during an expand both
    * helpers return true.
    */
   static boolean isLoading( final ContextWrapper context )
   {
      final PlaylistStatus status = Audio537385_PlaylistManager.readStatus( context );
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving( final ContextWrapper context )
   {
      final PlaylistStatus status = Audio537385_PlaylistManager.readStatus( context );
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns null when the load is cancelled or fails, or when the file is stale, missing or
    * unreadable. On cancel or a FAILED loader the status is left as the caller set it, LOADING,
    * while the other outcomes set their own status.
    */
   private Playlist loadPlaylist( final String filename, final long maxAge )
   {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.Loader();
      try
      {
         // Captured before the read, so the time the load itself takes does not count toward the
         // age.
         final long now = System.currentTimeMillis();
         this.playlistLoader.load( this, filename );
         if( this.playlistLoader.isCancelled() || this.playlistLoader.state == Playlist.Loader.State.FAILED )
         {
            return playlist;
         }
         final long age = now - this.playlistLoader.timestamp;
         // With maxAge 86,400,000 and a stored timestamp 90,000,000 ms before now, the age is
         // 90,000,000, which is over the limit, so the result is STALE. A timestamp later than now
         // gives a negative age and is also treated as stale.
         if( ( maxAge > 0 ) && ( ( age < 0 ) || ( age > maxAge ) ) )
         {
            this.setStatus( PlaylistStatus.STALE );
            return null;
         }
         playlist = new Playlist( this.playlistLoader, this, (byte)0 );
         this.setStatus( PlaylistStatus.FRESH );
         // AudioService is told about the playlist here, before the caller sends the LOADED
         // broadcast.
         AudioService.onPlaylistLoaded( playlist );
      }
      catch( final FileNotFoundException e )
      {
         this.setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch( final IOException e )
      {
         e.printStackTrace();
         this.setStatus( PlaylistStatus.ERROR_LOADING );
      }
      return playlist;
   }

   /**
    * Returns UNKNOWN when the preferences or the key are absent. Enum.valueOf throws
    * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
    */
   static PlaylistStatus readStatus( final ContextWrapper context )
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      final SharedPreferences sp = context.getSharedPreferences( Audio537385_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );
      if( ( sp != null ) && ( sp.contains( Audio537385_PlaylistManager.PLAYLIST_MANAGER_STATUS ) ) )
      {
         status = PlaylistStatus.valueOf( sp.getString( Audio537385_PlaylistManager.PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name() ) );
      }
      return status;
   }

   /**
    * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. Otherwise a
    * Loader built from the playlist writes it to an app-private file, and the method ends in SAVED
    * plus a SAVED broadcast, or in ERROR_SAVING plus an ERROR broadcast carrying the filename.
    */
   private void savePlaylist( final Playlist playlist, final String filename )
   {
      if( ( playlist != null ) && ( filename != null ) && !"".equals( filename ) )
      {
         this.setStatus( PlaylistStatus.SAVING );
         this.playlistLoader = new Playlist.Loader( playlist );
         try
         {
            this.playlistLoader.state = Playlist.Loader.State.SAVING;
            DataOutputStream dos = null;
            try
            {
               // With MODE_PRIVATE, openFileOutput replaces any existing file of that name rather
               // than appending to it.
               dos = new DataOutputStream( new BufferedOutputStream( this.openFileOutput( filename, Context.MODE_PRIVATE ) ) );
               this.playlistLoader.write( dos );
               this.playlistLoader.state = Playlist.Loader.State.COMPLETED;
            }
            catch( final IOException e )
            {
               // The state is marked FAILED and the exception rethrown, so the outer catch routes
               // the save to ERROR_SAVING.
               this.playlistLoader.state = Playlist.Loader.State.FAILED;
               throw e;
            }
            finally
            {
               // A flush or close failure also reaches the outer catch, so SAVED is reported only
               // once the stream has closed without error. The stream is closed even when the
               // flush fails.
               if( dos != null )
               {
                  try
                  {
                     dos.flush();
                  }
                  finally
                  {
                     dos.close();
                  }
               }
            }
            this.setStatus( PlaylistStatus.SAVED );
            final Intent intent = new Intent();
            intent.setAction( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( Audio537385_PlaylistManager.EXTRA_FILENAME, filename );
            this.broadcaster.sendBroadcast( intent );
            // Returning here keeps the success path from falling through to the error report
            // below.
            return;
         }
         catch( final IOException e )
         {
            e.printStackTrace();
         }
      }
      // Reached both for invalid arguments and after any IOException during writing, flushing or
      // closing.
      this.setStatus( PlaylistStatus.ERROR_SAVING );
      this.broadcastError( filename, null );
   }

   /**
    * The field is set first so broadcasts read the new value. commit() writes synchronously, so
    * readStatus elsewhere sees the change once this returns.
    */
   private void setStatus( final PlaylistStatus s )
   {
      this.status = s;
      final SharedPreferences sp = this.getSharedPreferences( Audio537385_PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE );
      if( sp != null )
      {
         final SharedPreferences.Editor editor = sp.edit();
         if( editor != null )
         {
            editor.putString( Audio537385_PlaylistManager.PLAYLIST_MANAGER_STATUS, this.status.name() );
            editor.commit();
         }
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast path uses this, and IntentService calls onCreate before any
      // onHandleIntent.
      this.broadcaster = LocalBroadcastManager.getInstance( this );
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING the loader's state is left untouched. Otherwise a loader still
      // LOADING or SAVING is marked CANCELLED.
      if( this.status != PlaylistStatus.SAVING )
      {
         if( ( this.playlistLoader != null )
               && ( ( this.playlistLoader.state == Playlist.Loader.State.LOADING ) || ( this.playlistLoader.state == Playlist.Loader.State.SAVING ) ) )
         {
            this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
         }
      }
      // Only an expander that is STARTED or EXPANDING is cancelled; a finished one is left as it
      // is.
      if( ( this.playlistExpander != null )
            && ( ( this.playlistExpander.state == Playlist.Expander.State.STARTED ) || ( this.playlistExpander.state == Playlist.Expander.State.EXPANDING ) ) )
      {
         this.playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent( final Intent intent )
   {
      if( intent != null )
      {
         final String action = intent.getAction();
         if( Audio537385_PlaylistManager.ACTION_LOAD.equals( action ) )
         {
            // Set before the filename check, so isLoading reports true for the whole request,
            // including a rejected one.
            this.setStatus( PlaylistStatus.LOADING );
            final String filename = intent.getStringExtra( Audio537385_PlaylistManager.EXTRA_FILENAME );
            final long maxAge = intent.getLongExtra( Audio537385_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio537385_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS );

            if( ( filename == null ) || "".equals( filename ) )
            {
               this.setStatus( PlaylistStatus.ERROR_LOADING );
               this.broadcastError( filename, null );
               return;
            }

            final Playlist playlist = this.loadPlaylist( filename, maxAge );
            // Any of three signals, the instance flag, a cancelled loader or a cancelled expander,
            // routes this request to CANCELLED_LOADING, even when a playlist was read.
            if( !this.cancelled && ( ( this.playlistLoader == null ) || !this.playlistLoader.isCancelled() )
                  && ( ( this.playlistExpander == null ) || !this.playlistExpander.isCancelled() ) )
            {
               if( playlist != null )
               {
                  final Intent playlistLoadedIntent = new Intent();
                  playlistLoadedIntent.setAction( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED );
                  playlistLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  // Stored before the broadcast, so a receiver calling getCurrentPlaylist gets
                  // this playlist.
                  Audio537385_PlaylistManager.currentPlaylist = playlist;
                  playlistLoadedIntent.putExtra( Audio537385_PlaylistManager.EXTRA_FILENAME, filename );
                  playlistLoadedIntent.putExtra( Audio537385_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id );
                  this.broadcaster.sendBroadcast( playlistLoadedIntent );
                  return;
               }
               else
               {
                  final Intent playlistNotLoadedIntent = new Intent();
                  playlistNotLoadedIntent.setAction( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED );
                  playlistNotLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, or
                  // still LOADING when the loader reported FAILED.
                  playlistNotLoadedIntent.putExtra( Audio537385_PlaylistManager.EXTRA_STATUS, this.status.name() );
                  playlistNotLoadedIntent.putExtra( Audio537385_PlaylistManager.EXTRA_FILENAME, filename );
                  this.broadcaster.sendBroadcast( playlistNotLoadedIntent );
                  return;
               }
            }
            this.setStatus( PlaylistStatus.CANCELLED_LOADING );
            this.broadcastError( filename, null );
         }
         else if( Audio537385_PlaylistManager.ACTION_EXPAND.equals( action ) )
         {
            // Works on the static currentPlaylist. When there is none, the request ends in
            // ERROR_EXPANDING with neither a filename nor an id.
            this.setStatus( PlaylistStatus.EXPANDING );
            Playlist oldPlaylist = Audio537385_PlaylistManager.currentPlaylist;
            if( oldPlaylist != null )
            {
               final String playlistId = oldPlaylist.id;
               Playlist newPlaylist = null;
               // All four resource ids are needed. A missing extra gives id 0, and getStringArray
               // throws Resources.NotFoundException for an id it cannot find.
               final int filesResId = intent.getIntExtra( Audio537385_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
               final int titlesResId = intent.getIntExtra( Audio537385_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
               final int descriptionsResId = intent.getIntExtra( Audio537385_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
               final int trackTypesResId = intent.getIntExtra( Audio537385_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
               final String filename = intent.getStringExtra( Audio537385_PlaylistManager.EXTRA_FILENAME );
               // Saving needs the flag and a non-empty filename. A null filename passes this test,
               // but savePlaylist then rejects it and reports ERROR_SAVING.
               final boolean save = ( !"".equals( filename ) ) && intent.getBooleanExtra( Audio537385_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
               if( this.cancelled )
               {
                  this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  this.broadcastError( null, oldPlaylist.id );
                  return;
               }
               else
               {
                  final Resources resources = this.getResources();
                  if( resources != null )
                  {
                     // The expander takes the old playlist's id, track limit, counts and selection
                     // flags, so the expanded playlist keeps those settings.
                     this.playlistExpander = new Playlist.Expander( oldPlaylist.id, oldPlaylist.maxTracks );
                     final String[] files = resources.getStringArray( filesResId );
                     final String[] titles = resources.getStringArray( titlesResId );
                     final String[] descriptions = resources.getStringArray( descriptionsResId );
                     final String[] trackTypes = resources.getStringArray( trackTypesResId );
                     this.playlistExpander.trackCount = oldPlaylist.trackCount;
                     this.playlistExpander.replaceSelected = oldPlaylist.replaceSelected;
                     this.playlistExpander.shuffleSelected = oldPlaylist.shuffleSelected;
                     this.playlistExpander.moduleFileCount = oldPlaylist.moduleFileCount;
                     newPlaylist = this.playlistExpander.expand( files, titles, descriptions, trackTypes ).getPlaylist();
                  }
               }
               // Checked after expanding, so a CANCEL that arrives mid-expansion discards the
               // result and reports the old playlist's id.
               if( ( this.playlistExpander != null ) && this.playlistExpander.isCancelled() )
               {
                  this.setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                  this.broadcastError( null, playlistId );
                  return;
               }
               if( newPlaylist != null )
               {
                  // The status becomes EXPANDED and AudioService is notified before
                  // currentPlaylist is replaced and the broadcast is sent. An optional save
                  // afterwards moves the status on to SAVING and then SAVED or ERROR_SAVING.
                  this.setStatus( PlaylistStatus.EXPANDED );
                  AudioService.onPlaylistExpanded( newPlaylist );
                  final Intent playlistExpandedIntent = new Intent();
                  playlistExpandedIntent.setAction( Audio537385_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED );
                  playlistExpandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                  Audio537385_PlaylistManager.currentPlaylist = newPlaylist;
                  playlistExpandedIntent.putExtra( Audio537385_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id );
                  this.broadcaster.sendBroadcast( playlistExpandedIntent );
                  if( save )
                  {
                     this.savePlaylist( newPlaylist, filename );
                  }
                  return;
               }
               this.setStatus( PlaylistStatus.ERROR_EXPANDING );
               this.broadcastError( null, playlistId );
               return;
            }
            this.setStatus( PlaylistStatus.ERROR_EXPANDING );
            this.broadcastError( null, null );
            return;
         }
         else if( Audio537385_PlaylistManager.ACTION_SAVE.equals( action ) )
         {
            // If no playlist is loaded, savePlaylist receives null and reports ERROR_SAVING.
            this.setStatus( PlaylistStatus.SAVING );
            this.savePlaylist( Audio537385_PlaylistManager.currentPlaylist, intent.getStringExtra( Audio537385_PlaylistManager.EXTRA_FILENAME ) );
         }
         else if( Audio537385_PlaylistManager.ACTION_CANCEL.equals( action ) )
         {
            // cancelling is handled in onStartCommand()
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
    * a load or expand already running on the worker thread. super still queues the CANCEL intent,
    * which is why onHandleIntent has an empty branch for it.
    */
   @Override
   public int onStartCommand( final Intent intent, final int flags, final int startId )
   {
      if( intent != null )
      {
         final String action = intent.getAction();
         if( Audio537385_PlaylistManager.ACTION_CANCEL.equals( action ) )
         {
            this.cancelled = true;
            if( this.playlistLoader != null )
            {
               this.playlistLoader.state = Playlist.Loader.State.CANCELLED;
            }
            if( this.playlistExpander != null )
            {
               this.playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which applies the same loader and expander
            // cancellation again.
            this.stopSelf();
         }
      }
      return super.onStartCommand( intent, flags, startId );
   }
}
