/*
 * Reports STATUS_READING at once on the calling thread, then reads and decodes the embedded
 * picture in an AsyncTask. The result comes back on the main thread through the same Listener,
 * either as art or as a failure status. The retriever is released whether reading succeeds or
 * throws.
 */
package com.ixdevo.doundou;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the picture embedded in an audio file off the main thread and reports on it.
 */
final class AlbumArtLoader
{
   interface Listener
   {
      void onAlbumArt( AlbumArt art );

      void onStatus( String albumArtFilename, int status );
   }

   /**
    * Passed to Listener.onStatus with the audio path: READING comes first, and one of the other
    * two follows when no bitmap results.
    */
   static final int STATUS_READING = -3;

   static final int STATUS_UNREADABLE = -2;

   static final int STATUS_NO_PICTURE = -1;

   AlbumArtLoader( final Listener listener )
   {
      this.listener = listener;
   }

   private final Listener listener;

   /**
    * The IOException from release is dropped, so callers can release inside a finally block
    * without masking the result.
    */
   static void release( final MediaMetadataRetriever retriever )
   {
      try
      {
         retriever.release();
      }
      catch( final IOException e )
      {
      }
   }

   void load( final String audioPath )
   {
      this.listener.onStatus( audioPath, AlbumArtLoader.STATUS_READING );
      new AsyncTask<Void, Void, Bitmap>()
      {
         // Stays UNREADABLE when setDataSource throws or the bytes do not decode; only a missing
         // picture changes it to NO_PICTURE. It is written on the worker thread and read in
         // onPostExecute, which AsyncTask runs afterwards.
         private int status = AlbumArtLoader.STATUS_UNREADABLE;

         @Override
         protected Bitmap doInBackground( final Void... params )
         {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
               retriever.setDataSource( audioPath );
               final byte[] picture = retriever.getEmbeddedPicture();
               if( picture == null )
               {
                  this.status = AlbumArtLoader.STATUS_NO_PICTURE;
                  return null;
               }
               // decodeByteArray returns null for bytes it cannot decode, so onPostExecute reports
               // the status above.
               return BitmapFactory.decodeByteArray( picture, 0, picture.length );
            }
            catch( final RuntimeException e )
            {
               return null;
            }
            finally
            {
               AlbumArtLoader.release( retriever );
            }
         }

         @Override
         protected void onPostExecute( final Bitmap bitmap )
         {
            if( bitmap != null )
            {
               AlbumArtLoader.this.listener.onAlbumArt( new AlbumArt( bitmap ) );
            }
            else
            {
               AlbumArtLoader.this.listener.onStatus( audioPath, this.status );
            }
         }
      }.execute();
   }
}
