/*
 * Callback through which tags read from a file reach the caller.
 */
package com.ixdevo.doundou;

interface TrackInfoListener
{
   /**
    * Called on the main thread; trackInfo is null when the file holds none of the tags.
    */
   void onTrackInfo( TrackInfo trackInfo );
}
