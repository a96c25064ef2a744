/*
 * Holds one decoded album-art bitmap as AlbumArtLoader passes it to its listener.
 */
package com.ixdevo.doundou;

import android.graphics.Bitmap;

final class AlbumArt
{
   AlbumArt( final Bitmap bitmap )
   {
      this.bitmap = bitmap;
   }

   final Bitmap bitmap;
}
