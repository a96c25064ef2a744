/*
 * Holds a playlist's id, track cap, counts, two selection flags and its ordered AudioItem list,
 * and moves it between forms. Loader writes every field to a stream in one fixed order and reads
 * them back in that same order. Expander builds a fresh playlist from four parallel catalog
 * arrays. Both run their per-item loop on a worker thread and check a volatile state before each
 * item, so a CANCELLED set from the main thread stops the loop, and a cancelled run never
 * publishes its partial playlist.
 */
package com.ixdevo.doundou;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class Playlist
{
   Playlist( final String id, final int maxTracks )
   {
      this.id = id;
      this.maxTracks = maxTracks;
   }

   /**
    * Copies the playlist that the loader read.
    */
   Playlist( final Playlist.Loader loader, final Context context, final byte flags )
   {
      // Needs a loader built with a playlist or one whose load completed; otherwise
      // loader.playlist is null and this throws NullPointerException.
      this( loader.playlist.id, loader.playlist.maxTracks );
      this.trackCount = loader.playlist.trackCount;
      this.moduleFileCount = loader.playlist.moduleFileCount;
      this.replaceSelected = loader.playlist.replaceSelected;
      this.shuffleSelected = loader.playlist.shuffleSelected;
      // Only the list is new; both playlists hold the same AudioItem references.
      this.items.addAll( loader.playlist.items );
   }

   final String id;

   final int maxTracks;

   /**
    * Expander sets it to the number of items it added, while Loader carries the stored value
    * through without checking it against items.
    */
   int trackCount;

   int moduleFileCount;

   boolean replaceSelected;

   boolean shuffleSelected;

   final List<AudioItem> items = new ArrayList<AudioItem>();

   /**
    * Reads a playlist from an app-private file, or writes the playlist it was made with.
    */
   static final class Loader
   {
      enum State
      {
         LOADING, SAVING, COMPLETED, FAILED, CANCELLED
      }

      /**
       * Written first by write and compared first by load, so a file with another field layout is
       * refused before anything else is read.
       */
      private static final int FORMAT = 1;

      /**
       * Set to CANCELLED from the main thread while a load runs on the worker thread.
       */
      volatile State state;

      /**
       * When the file was written, in ms.
       */
      long timestamp;

      /**
       * Set only by the constructor or by a load that reached COMPLETED; a failed or cancelled
       * load leaves it as it was.
       */
      private Playlist playlist;

      Loader()
      {
      }

      Loader( final Playlist playlist )
      {
         this.playlist = playlist;
      }

      boolean isCancelled()
      {
         return this.state == Loader.State.CANCELLED;
      }

      /**
       * A missing file throws FileNotFoundException. A file of another format ends in FAILED, and a
       * cancel while reading stops the read.
       */
      void load( final Context context, final String filename ) throws IOException
      {
         // Set before the file is opened, so when openFileInput throws for a missing file the
         // state stays LOADING.
         this.state = Loader.State.LOADING;
         final DataInputStream dis = new DataInputStream( new BufferedInputStream( context.openFileInput( filename ) ) );
         try
         {
            if( dis.readInt() != Loader.FORMAT )
            {
               this.state = Loader.State.FAILED;
               return;
            }
            this.timestamp = dis.readLong();
            // Java evaluates arguments left to right, so the id is read before maxTracks, matching
            // the order write uses.
            final Playlist playlist = new Playlist( dis.readUTF(), dis.readInt() );
            playlist.trackCount = dis.readInt();
            playlist.moduleFileCount = dis.readInt();
            playlist.replaceSelected = dis.readBoolean();
            playlist.shuffleSelected = dis.readBoolean();
            // The count is read once, and cancel is checked before each item: with a count of 3
            // and a cancel after the first item, one item is read and the loop stops. A zero or
            // negative count reads none, and a file cut short throws EOFException with the state
            // still LOADING.
            for( int count = dis.readInt(); ( count > 0 ) && !this.isCancelled(); count-- )
            {
               playlist.items.add( new AudioItem( dis.readUTF(), dis.readUTF(), dis.readUTF(), dis.readUTF() ) );
            }
            // On cancel the state stays CANCELLED and the partly read list is dropped.
            if( !this.isCancelled() )
            {
               this.playlist = playlist;
               this.state = Loader.State.COMPLETED;
            }
         }
         finally
         {
            dis.close();
         }
      }

      void write( final DataOutputStream dos ) throws IOException
      {
         // Kept on the loader after writing, so the caller can read back the time it stored.
         this.timestamp = System.currentTimeMillis();
         dos.writeInt( Loader.FORMAT );
         dos.writeLong( this.timestamp );
         dos.writeUTF( this.playlist.id );
         dos.writeInt( this.playlist.maxTracks );
         dos.writeInt( this.playlist.trackCount );
         dos.writeInt( this.playlist.moduleFileCount );
         dos.writeBoolean( this.playlist.replaceSelected );
         dos.writeBoolean( this.playlist.shuffleSelected );
         // The item count goes before the items because load reads exactly that many.
         dos.writeInt( this.playlist.items.size() );
         for( final AudioItem item : this.playlist.items )
         {
            // Same order as the AudioItem constructor arguments in load; writeUTF throws for a
            // null string or one longer than 65535 encoded bytes.
            dos.writeUTF( item.file );
            dos.writeUTF( item.title );
            dos.writeUTF( item.description );
            dos.writeUTF( item.trackType );
         }
      }
   }

   /**
    * Builds a new playlist from the catalog arrays, one item per index.
    */
   static final class Expander
   {
      enum State
      {
         STARTED, EXPANDING, COMPLETED, CANCELLED
      }

      Expander( final String id, final int maxTracks )
      {
         this.id = id;
         this.maxTracks = maxTracks;
      }

      /**
       * Set to CANCELLED from the main thread while an expand runs on the worker thread.
       */
      volatile State state = Expander.State.STARTED;

      int trackCount;

      boolean replaceSelected;

      boolean shuffleSelected;

      int moduleFileCount;

      private final String id;

      private final int maxTracks;

      private Playlist playlist;

      void cancel()
      {
         this.state = Expander.State.CANCELLED;
      }

      boolean isCancelled()
      {
         return this.state == Expander.State.CANCELLED;
      }

      Expander expand( final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes )
      {
         // A cancel that came before expand builds nothing and leaves getPlaylist null.
         if( this.isCancelled() )
         {
            return this;
         }
         this.state = Expander.State.EXPANDING;
         final Playlist playlist = new Playlist( this.id, this.maxTracks );
         playlist.replaceSelected = this.replaceSelected;
         playlist.shuffleSelected = this.shuffleSelected;
         playlist.moduleFileCount = this.moduleFileCount;
         // Stops at the shorter of files.length and maxTracks: 10 files with maxTracks 5 give 5
         // items, and maxTracks 0 gives an empty but COMPLETED playlist. The other three arrays
         // must be at least as long as the items taken, or indexing throws.
         for( int i = 0; ( i < files.length ) && ( i < this.maxTracks ) && !this.isCancelled(); i++ )
         {
            playlist.items.add( new AudioItem( files[ i ], titles[ i ], descriptions[ i ], trackTypes[ i ] ) );
         }
         if( !this.isCancelled() )
         {
            playlist.trackCount = playlist.items.size();
            this.playlist = playlist;
            this.state = Expander.State.COMPLETED;
         }
         return this;
      }

      /**
       * Null unless the expand completed.
       */
      Playlist getPlaylist()
      {
         return this.playlist;
      }
   }
}
